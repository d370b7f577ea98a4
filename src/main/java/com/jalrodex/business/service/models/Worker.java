/*
 * Holds the worker profile in private fields that are filled by parsing JSON and written back by
 * toJson; both directions go through GsonHelper. Every field except serviceType is read-only after
 * parsing. serviceType has a setter because it is computed on the device rather than taken from
 * the reply as is.
 */
package com.jalrodex.business.service.models;

import com.jalrodex.common.utils.GsonHelper;

/**
 * The logged-in worker, as returned by register/login and saved as JSON under "key_worker". The
 * JSON keys are the field names.
 */
public class Worker {

    private long id;
    private String name;
    private String phone;
    private String type;
    /**
     * Bit flags set locally from type: 2 sell, 4 repair, 8 sos, 16 troubleTracing, 32 adviser.
     */
    private int serviceType;
    private String foursName;
    private String foursAddress;
    private double lat;
    private double lon;
    private String carNumber;
    private int gender;
    private String workExperience;
    private double totalPoint;
    private int count;
    private String workerHeader;
    private String hxAccount;
    private String hxPassword;
    private String loginKey;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getType() {
        return type;
    }

    public int getServiceType() {
        return serviceType;
    }

    /**
     * Pass an OR of the flags: sell plus repair is 2 | 4 = 6. The value is stored as given, with
     * no check against type.
     */
    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getFoursName() {
        return foursName;
    }

    public String getFoursAddress() {
        return foursAddress;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getCarNumber() {
        return carNumber;
    }

    /**
     * Only gender 1 counts as male.
     */
    public boolean isMan() {
        return gender == 1;
    }

    public String getWorkExperience() {
        return workExperience;
    }

    public double getTotalPoint() {
        return totalPoint;
    }

    public int getCount() {
        return count;
    }

    public String getWorkerHeader() {
        return workerHeader;
    }

    public String getHxAccount() {
        return hxAccount;
    }

    public String getHxPassword() {
        return hxPassword;
    }

    public String getLoginKey() {
        return loginKey;
    }

    /**
     * Serialises every field, serviceType included, so a profile saved this way and parsed back
     * keeps its locally set flags.
     */
    public String toJson() {
        return GsonHelper.toJson(this);
    }

    /**
     * Null for null, empty or malformed JSON.
     */
    public static Worker parseFromJson(String json) {
        // The result's serviceType is whatever the JSON holds, 0 when the key is absent, so
        // callers that need the flags must set them again.
        return GsonHelper.fromJson(json, Worker.class);
    }
}
