/*
 * Wraps a chat-library conversation for a list row. The constructor copies the last message's
 * sender account, time and summary once, while the unread state is read live from the wrapped
 * conversation on each call. needHide converts every message through MessageManager and marks the
 * conversation read when none of them is valid. setEmConversation swaps the wrapped object without
 * refreshing the copied fields.
 */
package com.jalrodex.business.service.models;

import android.content.Context;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.jalrodex.business.service.managers.MessageManager;
import com.jalrodex.business.service.models.message.MessageItem;

import java.io.Serializable;

import org.apache.commons.lang3.time.DateFormatUtils;

public class ConversationItem implements Serializable {

    private EMConversation emConversation;
    private String userName;
    private String hxAccountName;
    private long createDate;
    private String lastMessageContent;
    private boolean isLastItem = false;

    /**
     * Reads the last message with no null check and copies its sender, time and summary once;
     * userName stays null until setUserName is called.
     */
    public ConversationItem(Context context, EMConversation item) {
        emConversation = item;
        hxAccountName = item.getLastMessage().getUserName();
        createDate = emConversation.getLastMessage().getMsgTime();
        lastMessageContent = MessageManager.getInstance().getMessageSummary(item.getLastMessage());
    }

    public boolean isLastItem() {
        return isLastItem;
    }

    public void setLastItem(boolean lastItem) {
        isLastItem = lastItem;
    }

    public void markConversationRead() {
        if (emConversation != null) {
            emConversation.markAllMessagesAsRead();
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public EMConversation getEmConversation() {
        return emConversation;
    }

    public void setEmConversation(EMConversation emConversation) {
        this.emConversation = emConversation;
    }

    /**
     * False when no conversation is wrapped, so getUnreadCount then returns 0 without touching it.
     */
    public boolean isMessageUnread() {
        return emConversation != null && emConversation.getUnreadMsgCount() > 0;
    }

    public long getCreateDate() {
        return createDate;
    }

    public String getLastMessageDate() {
        // Uses a rolling 24-hour window of 86,400,000 ms, not the calendar day: a message sent at
        // 23:00 and viewed at 09:00 the next morning is 10 hours old and shows only "23:00", while
        // one 25 hours old gets the full year.month.day form; a future timestamp gives a negative
        // difference and also takes the short form.
        if (System.currentTimeMillis() - createDate < 24 * 60 * 60 * 1000) {
            return DateFormatUtils.format(createDate, "HH:mm");
        } else {
            return DateFormatUtils.format(createDate, "yyyy.MM.dd HH:mm");
        }
    }

    public String getHxAccountName() {
        return hxAccountName;
    }

    public void setHxAccountName(String hxAccountName) {
        this.hxAccountName = hxAccountName;
    }

    public String getLastMessageContent() {
        return lastMessageContent;
    }

    public int getUnreadCount() {
        return isMessageUnread() ? emConversation.getUnreadMsgCount() : 0;
    }

    // A conversation is hidden when it holds only invalid messages; those are then marked read.
    public boolean needHide() {
        if (emConversation != null) {
            for (EMMessage emMessage : emConversation.getAllMessages()) {
                // Each message is converted in full only to read its invalid flag, and the first
                // valid one ends the scan.
                MessageItem messageItem = MessageManager.getInstance().emMessageToMessageItem(emMessage);
                if (!messageItem.isInvalidMessage()) {
                    return false;
                }
            }
            // Also reached when the message list is empty, so an empty conversation is hidden and
            // marked read.
            markConversationRead();
            return true;
        }
        // With no wrapped conversation the item is hidden, but nothing is marked read.
        return true;
    }

}
