/*
 * Holds one chat message in app form: id, time, sender and receiver accounts, integer category,
 * service and type codes, an unread flag and a polymorphic IMessageInfo payload. Apart from
 * accessors, only isSendMessage computes anything, comparing the sender with the current worker
 * from UserManager. The invalid flag defaults to false, and ConversationItem.needHide reads it to
 * decide whether a conversation is shown.
 */
package com.jalrodex.business.service.models.message;

import android.text.TextUtils;

import com.jalrodex.business.service.managers.UserManager;

import java.io.Serializable;

public class MessageItem implements Serializable {

    private String id;
    private long createDate;
    private String sendHxAccount;
    private String userName;
    private String receiveHxAccount;
    private int messageCategory;
    private int serviceType;
    private int messageType;
    /**
     * Plain stored flag, separate from the unread count that ConversationItem reads from the
     * conversation.
     */
    private boolean isUnread;
    /**
     * Typed as IMessageInfo, which extends Serializable, so the field fits this class's
     * Serializable contract.
     */
    private IMessageInfo messageInfo;
    private boolean isInvalidMessage = false;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isInvalidMessage() {
        return isInvalidMessage;
    }

    public void setInvalidMessage(boolean invalidMessage) {
        isInvalidMessage = invalidMessage;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long date) {
        this.createDate = date;
    }

    public String getSendHxAccount() {
        return sendHxAccount;
    }

    public void setSendHxAccount(String sendHxAccount) {
        this.sendHxAccount = sendHxAccount;
    }

    public String getReceiveHxAccount() {
        return receiveHxAccount;
    }

    public void setReceiveHxAccount(String receiveHxAccount) {
        this.receiveHxAccount = receiveHxAccount;
    }

    public int getMessageCategory() {
        return messageCategory;
    }

    public void setMessageCategory(int messageCategory) {
        this.messageCategory = messageCategory;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean unread) {
        isUnread = unread;
    }

    public IMessageInfo getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(IMessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    public boolean isSendMessage() {
        // A null or empty sender returns false without looking up the current worker; otherwise
        // the result is true only when the two strings are equal, so a null worker account also
        // gives false.
        return TextUtils.isEmpty(sendHxAccount) ? false : sendHxAccount.equals(UserManager.getInstance().getCurrentWorker().getHxAccount());
    }
}
