package com.jalrodex.business.service.utils;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.jalrodex.business.service.utils.shortcutbadger.ShortcutBadger;

/**
 * Launcher icon badge with the unread message count.
 */
public class HWBadgeUtil {

    /**
     * Sums the unread counts of all conversations and shows the total on the launcher icon. Any
     * exception is printed and leaves the badge unchanged.
     */
    public static void updateBadge(Context context) {
        try {
            EMClient.getInstance().chatManager().loadAllConversations();
            int unReadMsgCount = 0;
            for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
                unReadMsgCount += conversation.getUnreadMsgCount();
            }
            ShortcutBadger.applyCount(context, unReadMsgCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
