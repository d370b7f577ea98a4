package com.jalrodex.business.service.utils.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * Shows a count on the app's launcher icon.
 */
public class ShortcutBadger {

    private static final Badger BADGER = new DefaultBadger();

    /**
     * Sends the count for the app's launcher activity. False when the app has no launcher activity
     * or the launcher refuses the badge.
     */
    public static boolean applyCount(Context context, int badgeCount) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return false;
        }
        try {
            BADGER.executeBadge(context, launchIntent.getComponent(), badgeCount);
            return true;
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The "android.intent.action.BADGE_COUNT_UPDATE" broadcast understood by many launchers.
     */
    static class DefaultBadger implements Badger {

        private static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

        @Override
        public void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException {
            Intent intent = new Intent(INTENT_ACTION);
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", componentName.getPackageName());
            intent.putExtra("badge_count_class_name", componentName.getClassName());
            try {
                context.sendBroadcast(intent);
            } catch (RuntimeException e) {
                throw new ShortcutBadgeException("Unable to send badge broadcast", e);
            }
        }

        /**
         * Not tied to a particular launcher.
         */
        @Override
        public List<String> getSupportLaunchers() {
            return Collections.emptyList();
        }
    }
}
