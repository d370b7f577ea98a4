// Stand-in for the Hyphenate IM SDK (com.hyphenate): in-memory IM for running the app under Robolectric.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A message. A new one gets a unique id, the current time, from = the logged-in account, direction
 * SEND and status CREATE. EMChatManager.sendMessage makes it SUCCESS; EMClient.handIn makes it a
 * received, unread message.
 */
public class EMMessage {
    public enum Type {
        TXT, IMAGE, VOICE, CMD
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        CREATE, SUCCESS, FAIL
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private final String msgId = String.valueOf(NEXT_ID.incrementAndGet());
    private final long msgTime = System.currentTimeMillis();
    private final Type type;
    private EMMessageBody body;
    private String from = EMClient.getInstance().currentUser();
    private String to;
    private Direct direct = Direct.SEND;
    private Status status = Status.CREATE;
    private boolean unread;
    private boolean listened;
    private boolean acked;
    private final Map<String, Object> attributes = new HashMap<>();
    private transient EMCallBack statusCallback;

    private EMMessage(Type type) {
        this.type = type;
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type);
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage message = new EMMessage(Type.TXT);
        message.body = new EMTextMessageBody(content);
        message.to = to;
        return message;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Type getType() {
        return type;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public String getFrom() {
        return from;
    }

    /** The sender. Used by the one handing a peer's message to EMClient.handIn. */
    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /** The peer: the conversation this message belongs to. */
    public String getUserName() {
        return direct == Direct.SEND ? to : from;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }

    /**
     * Always Chat in this stub, unlike the SDK, where the chat type follows what setChatType gave
     * the message.
     */
    public ChatType getChatType() {
        return ChatType.Chat;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isListened() {
        return listened;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public boolean isAcked() {
        return acked;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, int value) {
        attributes.put(key, value);
    }

    public int getIntAttribute(String key) throws HyphenateException {
        Object value = attributes.get(key);
        if (!(value instanceof Integer)) {
            throw new HyphenateException("no int attribute " + key);
        }
        return (Integer) value;
    }

    public String getStringAttribute(String key) throws HyphenateException {
        Object value = attributes.get(key);
        if (!(value instanceof String)) {
            throw new HyphenateException("no string attribute " + key);
        }
        return (String) value;
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** Told the outcome of sendMessage and of downloadAttachment. */
    public void setMessageStatusCallback(EMCallBack callback) {
        statusCallback = callback;
    }

    EMCallBack statusCallback() {
        return statusCallback;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    /** Turns the message into one this client received. */
    void markReceived() {
        direct = Direct.RECEIVE;
        status = Status.SUCCESS;
        unread = true;
        listened = false;
        acked = false;
    }
}
