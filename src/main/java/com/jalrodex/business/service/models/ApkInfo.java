/*
 * Carries the update check's data in private fields that only getters expose; nothing in the class
 * sets them, so every value comes from deserialising the reply, and a missing key leaves false or
 * null.
 */
package com.jalrodex.business.service.models;

import java.io.Serializable;

/**
 * The "data" of the update check reply. The JSON keys are the field names.
 */
public class ApkInfo implements Serializable {

    private boolean isNeedUpdate;
    private boolean isForceUpdate;
    private boolean isAddUpdate;
    private String appName;
    private String versionName;
    private String updateContent;
    private String url;
    private String md5String;

    /**
     * The getter repeats the "is" prefix because the field name already starts with it; the same
     * holds for the next two getters.
     */
    public boolean isIsNeedUpdate() {
        return isNeedUpdate;
    }

    public boolean isIsForceUpdate() {
        return isForceUpdate;
    }

    public boolean isIsAddUpdate() {
        return isAddUpdate;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5String() {
        return md5String;
    }
}
