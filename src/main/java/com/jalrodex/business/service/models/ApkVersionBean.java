/*
 * Response subclass whose data field carries an ApkInfo; toJson serializes the whole object
 * through GsonHelper.
 */
package com.jalrodex.business.service.models;

import com.jalrodex.common.utils.GsonHelper;

import java.io.Serializable;

public class ApkVersionBean extends Response implements Serializable {

    public ApkInfo data;

    public ApkInfo getData() {
        return data;
    }

    public void setData(ApkInfo data) {
        this.data = data;
    }

    public String toJson() {
        return GsonHelper.toJson(this);
    }
}
