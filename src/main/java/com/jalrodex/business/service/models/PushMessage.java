package com.jalrodex.business.service.models;

/**
 * One entry of the push message history.
 */
public class PushMessage {

    private String content;
    private String messageDate;

    public String getContent() {
        return content;
    }

    public String getMessageDate() {
        return messageDate;
    }
}
