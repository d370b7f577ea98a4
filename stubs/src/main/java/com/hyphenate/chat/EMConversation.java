// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages exchanged with one peer, oldest first. Like the real SDK, only a window of them is
 * "loaded" (getAllMessages): it always reaches the newest message, grows with each new message and
 * with each loadMoreMsgFromDB page, and is cut back to the newest message by
 * EMChatManager.loadAllConversations (which stands for loading the conversations from the database).
 */
public class EMConversation {
    public enum EMConversationType {
        Chat
    }

    private final String conversationId;
    private final List<EMMessage> messages = new ArrayList<>();
    private int loadedFrom;

    EMConversation(String conversationId) {
        this.conversationId = conversationId;
    }

    public String conversationId() {
        return conversationId;
    }

    /** The loaded window, oldest first, as a new mutable list. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages.subList(loadedFrom, messages.size()));
    }

    public synchronized int getAllMsgCount() {
        return messages.size();
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.setUnread(false);
        }
    }

    public synchronized void markMessageAsRead(String msgId) {
        EMMessage message = findMessage(msgId);
        if (message != null) {
            message.setUnread(false);
        }
    }

    /**
     * Up to pageSize messages just older than startMsgId (null: the newest ones), oldest first,
     * now part of the loaded window. Empty when startMsgId is unknown or nothing is older.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = messages.size();
        if (startMsgId != null) {
            end = messages.indexOf(findMessage(startMsgId));
            if (end < 0) {
                return new ArrayList<>();
            }
        }
        int start = Math.max(0, end - pageSize);
        loadedFrom = Math.min(loadedFrom, start);
        return new ArrayList<>(messages.subList(start, end));
    }

    synchronized void addMessage(EMMessage message) {
        messages.add(message);
    }

    synchronized void unload() {
        loadedFrom = Math.max(0, messages.size() - 1);
    }

    synchronized EMMessage findMessage(String msgId) {
        for (EMMessage message : messages) {
            if (message.getMsgId().equals(msgId)) {
                return message;
            }
        }
        return null;
    }
}
