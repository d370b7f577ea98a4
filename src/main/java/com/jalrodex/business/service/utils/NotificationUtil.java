/*
 * Shows incoming chat messages as one system notification that is replaced on each new message.
 * sendNotification first merges the info into infoMap, keyed by sender account, to count messages
 * per sender. It then builds the title and text from that map. With one sender, the title shows
 * that sender's title and count; with several, it shows the app name and a summary of senders and
 * unread messages. resetNotification cancels the notification and empties the map, which restarts
 * all counts.
 */
package com.jalrodex.business.service.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.hyphenate.chat.EMClient;
import com.jalrodex.business.service.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class NotificationUtil {

    /**
     * A fixed id for every notify and cancel call, so this class shows at most one notification at
     * a time.
     */
    private static final int MAGIC_NOTIFY_ID = 12580;
    /**
     * Counts above this show as "999+" through checkMaxValue.
     */
    private static final int MAX_NOTIFICATION_COUNT = 999;
    private static NotificationManager manager;
    private static Map<String, NotificationInfo> infoMap;

    static {
        // ServiceUtils.initUtils must have run before this class is first used, since getApp reads
        // the context it stored.
        manager = (NotificationManager) ServiceUtils.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        infoMap = new HashMap<>();
    }

    public static void sendNotification(Intent intent, NotificationInfo info) {
        if (info != null) {
            // Must run before buildNotification, because createTitle and createContent read the
            // size of infoMap and the merged msgCount.
            handleInfo(info);
            Notification notification = buildNotification(intent, info);
            handleSpecialRom(notification);
            // Cancels the old notification before posting the new one under the same id.
            cancelNotification();
            manager.notify(MAGIC_NOTIFY_ID, notification);
        }
    }

    private static void handleSpecialRom(Notification notification) {
        if (ServiceUtils.isMIUI()) {
            int unreadMessageCount = EMClient.getInstance().chatManager().getUnreadMessageCount();
            try {
                // Reads the extraNotification field and calls its setMessageCount method by
                // reflection. If either is absent, the exception is caught and printed, and the
                // notification is still sent.
                Field field = notification.getClass().getDeclaredField("extraNotification");
                Object extraNotification = field.get(notification);
                Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, unreadMessageCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void cancelNotification() {
        try {
            manager.cancel(MAGIC_NOTIFY_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetNotification() {
        cancelNotification();
        infoMap.clear();
    }

    private static void handleInfo(NotificationInfo info) {
        // 加 1
        NotificationInfo notificationInfo = infoMap.get(info.hxAccount);
        if (notificationInfo != null) {
            info.msgCount = notificationInfo.msgCount + 1;
        }
        infoMap.put(info.hxAccount, info);
    }

    private static Notification buildNotification(Intent intent, NotificationInfo info) {
        // The ticker uses at most three characters of the title, followed by "..." when the title
        // is longer; info.title must not be null.
        String firstShowContent = String.format(ServiceUtils.getString(R.string.format_notification_first_show), substring(info.title, 3), info.content);
        String title = createTitle(info);
        String content = createContent(info);

        if (TextUtils.isEmpty(firstShowContent)) {
            int unreadMessageCount = EMClient.getInstance().chatManager().getUnreadMessageCount();
            firstShowContent = String.format(ServiceUtils.getString(R.string.format_notification_new_message), checkMaxValue(unreadMessageCount));
        }
        if (TextUtils.isEmpty(title)) {
            title = ServiceUtils.getString(R.string.app_name);
        }
        if (TextUtils.isEmpty(content)) {
            int unreadMessageCount = EMClient.getInstance().chatManager().getUnreadMessageCount();
            content = String.format(ServiceUtils.getString(R.string.format_notification_new_message), checkMaxValue(unreadMessageCount));
        }
        Context context = ServiceUtils.getApp();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // With FLAG_UPDATE_CURRENT, the pending intent for request code 0 carries this call's
        // intent extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setTicker(firstShowContent)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL) // 默认通知配置
                .setSmallIcon(R.mipmap.icon_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        return builder.build();
    }

    private static String createTitle(NotificationInfo info) {
        String title;
        // When messages come from more than one sender, the title is the app name.
        if (infoMap.size() > 1) {
            // 大于 1, 显示 App 名称
            title = ServiceUtils.getString(R.string.app_name);
        } else {
            if (info.msgCount > 1) {
                // Appends the capped count to info.title in place, on the same object stored in
                // infoMap.
                info.title += String.format(ServiceUtils.getString(R.string.format_notification_title), checkMaxValue(info.msgCount));
            }
            title = info.title;
        }
        return title;
    }

    private static String createContent(NotificationInfo info) {
        String content;
        if (infoMap.size() > 1) {
            // The summary gives the sender count from the map size and the total unread count from
            // the chat client, each capped at 999+.
            int unreadMessageCount = EMClient.getInstance().chatManager().getUnreadMessageCount();
            int userCount = infoMap.size();
            content = String.format(ServiceUtils.getString(R.string.format_a_lot_of_notification), checkMaxValue(userCount), checkMaxValue(unreadMessageCount));
        } else {
            content = info.content;
        }
        return content;
    }

    private static String checkMaxValue(int msgCount) {
        // For example, 1000 gives "999+" and 999 gives "999".
        return msgCount > MAX_NOTIFICATION_COUNT
                ? MAX_NOTIFICATION_COUNT + "+"
                : String.valueOf(msgCount);
    }

    private static String substring(String original, int limitCount) {
        // For example, "abcdef" with a limit of 3 gives "abc...", while "abc" is returned
        // unchanged.
        return original.length() > limitCount ? original.substring(0, limitCount) + "..." : original;
    }

    public static class NotificationInfo {
        private String hxAccount;
        private String title;
        private String content;
        /**
         * Starts at 1 for a single message; handleInfo raises it when the sender already has an
         * entry in the map.
         */
        private int msgCount = 1;

        public NotificationInfo(String hxAccount, String title, String content) {
            this.hxAccount = hxAccount;
            this.title = title;
            this.content = content;
        }
    }
}
