package com.jalrodex.business.service.io.network;

import com.jalrodex.common.utils.GsonHelper;

import java.io.Serializable;

/**
 * Common part of every backend reply: {"resultCode": 1, "resultMessage": "..."}. 1 means success.
 */
public class BaseResult implements Serializable {

    private int resultCode;
    private String resultMessage;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public boolean isOk() {
        return resultCode == 1;
    }

    /**
     * Null for null, empty or malformed JSON.
     */
    public static BaseResult parseFromJson(String json) {
        return GsonHelper.fromJson(json, BaseResult.class);
    }
}
