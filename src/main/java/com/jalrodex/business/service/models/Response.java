package com.jalrodex.business.service.models;

import java.io.Serializable;

/**
 * Common part of the update server's replies: {"resultCode": 1, "resultMessage": "..."}.
 */
public class Response implements Serializable {

    private int resultCode;
    private String resultMessage;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
