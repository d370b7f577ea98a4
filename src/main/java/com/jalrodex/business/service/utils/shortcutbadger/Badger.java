package com.jalrodex.business.service.utils.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface Badger {

    /**
     * Sending badge to launcher
     *
     * @param componentName componentName of your activity which must match your {@link android.content.IntentFilter}
     * @param badgeCount    desired badge count to show
     * @throws ShortcutBadgeException
     */
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    /**
     * Returns a list of launchers that support this notification protocol.
     */
    List<String> getSupportLaunchers();

}
