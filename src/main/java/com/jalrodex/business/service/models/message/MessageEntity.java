package com.jalrodex.business.service.models.message;

/**
 * The envelope of a text message: {"type": n, "content": "<info json>"}.
 */
public class MessageEntity {

    private int type;
    private String content;

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
