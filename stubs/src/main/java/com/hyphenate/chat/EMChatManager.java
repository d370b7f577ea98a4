// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Conversations of each account (kept in memory across logout and login), message sending and
 * receiving, and the IM server's copies of received attachments. Listeners and status callbacks are
 * called synchronously on the calling thread (the app's listeners post to the main thread themselves).
 */
public class EMChatManager {
    private final EMClient client;
    private final Map<String, Map<String, EMConversation>> accounts = new HashMap<>();
    private final Map<String, byte[]> attachments = new HashMap<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final List<EMMessage> sentCommands = new CopyOnWriteArrayList<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    /** The conversations of the logged-in account, by peer. */
    private Map<String, EMConversation> conversations() {
        String account = client.currentUser();
        Map<String, EMConversation> conversations = accounts.get(account);
        if (conversations == null) {
            conversations = new LinkedHashMap<>();
            accounts.put(account, conversations);
        }
        return conversations;
    }

    /** The conversation with this peer, or null. */
    public synchronized EMConversation getConversation(String id) {
        return conversations().get(id);
    }

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
                                                       boolean createIfNotExists) {
        EMConversation conversation = conversations().get(id);
        if (conversation == null && createIfNotExists) {
            conversation = new EMConversation(id);
            conversations().put(id, conversation);
        }
        return conversation;
    }

    /** The conversations that hold at least one message, by peer (a new map). */
    public synchronized Map<String, EMConversation> getAllConversations() {
        Map<String, EMConversation> result = new LinkedHashMap<>();
        for (EMConversation conversation : conversations().values()) {
            if (conversation.getAllMsgCount() > 0) {
                result.put(conversation.conversationId(), conversation);
            }
        }
        return result;
    }

    /** Stands for loading the conversations from the database: each one's loaded window restarts at its newest message. */
    public synchronized void loadAllConversations() {
        for (EMConversation conversation : conversations().values()) {
            conversation.unload();
        }
    }

    public synchronized boolean deleteConversation(String id, boolean deleteMessages) {
        return conversations().remove(id) != null;
    }

    public synchronized int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : conversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends to message.getTo() from the logged-in account: stored in that peer's conversation (CMD
     * messages are not stored there, only in the service's list of sent commands), status SUCCESS,
     * then the status callback's onSuccess. Not logged in: status FAIL and onError(201, ...).
     */
    public void sendMessage(EMMessage message) {
        EMCallBack callback = message.statusCallback();
        String account = client.currentUser();
        if (account == null) {
            message.setStatus(EMMessage.Status.FAIL);
            if (callback != null) {
                callback.onError(201, "not logged in");
            }
            return;
        }
        message.setFrom(account);
        if (message.getType() != EMMessage.Type.CMD) {
            getConversation(message.getTo(), EMConversation.EMConversationType.Chat, true).addMessage(message);
        } else {
            sentCommands.add(message);
        }
        message.setStatus(EMMessage.Status.SUCCESS);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Not in the SDK: the CMD messages this client sent since init, oldest first, as the IM service
     * passed them on (a read-only view for a run to check what reached the peers).
     */
    public List<EMMessage> getSentCommands() {
        return Collections.unmodifiableList(sentCommands);
    }

    /** A peer's message reaching this client (see EMClient.handIn). */
    void receive(EMMessage message) {
        message.markReceived();
        if (message.getBody() instanceof EMFileMessageBody) {
            File file = new File(((EMFileMessageBody) message.getBody()).getLocalUrl());
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                synchronized (this) {
                    attachments.put(message.getMsgId(), data);
                }
            } catch (IOException e) {
                // No file came with the message: downloadAttachment will fail.
            }
        }
        if (message.getType() != EMMessage.Type.CMD) {
            getConversation(message.getFrom(), EMConversation.EMConversationType.Chat, true).addMessage(message);
        }
        for (EMMessageListener listener : listeners) {
            List<EMMessage> list = new ArrayList<>();
            list.add(message);
            if (message.getType() == EMMessage.Type.CMD) {
                listener.onCmdMessageReceived(list);
            } else {
                listener.onMessageReceived(list);
            }
        }
    }

    /**
     * Writes the server's copy of a received message's attachment to the body's local file, then
     * the status callback's onSuccess; onError(400, ...) when the server has no copy or writing fails.
     */
    public void downloadAttachment(EMMessage message) {
        EMCallBack callback = message.statusCallback();
        byte[] data;
        synchronized (this) {
            data = attachments.get(message.getMsgId());
        }
        try {
            if (data == null || !(message.getBody() instanceof EMFileMessageBody)) {
                throw new IOException("no attachment for message " + message.getMsgId());
            }
            File file = new File(((EMFileMessageBody) message.getBody()).getLocalUrl());
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(400, e.getMessage());
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void setMessageListened(EMMessage message) {
        message.setListened(true);
    }

    /** Tells the sender that its message was read: marks it acked. Needs a logged-in account. */
    public synchronized void ackMessageRead(String to, String messageId) throws HyphenateException {
        if (client.currentUser() == null) {
            throw new HyphenateException("not logged in");
        }
        EMConversation conversation = conversations().get(to);
        EMMessage message = conversation == null ? null : conversation.findMessage(messageId);
        if (message != null) {
            message.setAcked(true);
        }
    }
}
