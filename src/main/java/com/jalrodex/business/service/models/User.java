/*
 * Account record for one user, which the ORM persists into the user table and fromJson parses from
 * JSON through Gson. It carries several account and password pairs (hx, voip, sub, mk), a parallel
 * set of *Service pairs, vehicle data such as plate, vin and car type, and profile data. Only
 * fromJson, updateLocation and isMan compute anything; every other member is a plain getter or
 * setter.
 */
package com.jalrodex.business.service.models;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.jalrodex.business.service.io.network.BaseResult;

@Table("user")
public class User extends BaseResult {
    /**
     * BY_MYSELF means the ORM does not generate the key, so setId must be given a value before the
     * record is saved, and equal ids name the same row.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    private long id;

    private String name;
    private String hxAccount;
    private String hxPassword;
    private String subAccount;
    private String subToken;
    private String voipAccount;
    private String voipPassword;
    private String phone;
    private String plateNumber;
    private String vin;

    private long createDate;
    private long modifyDate;

    /**
     * age is kept as text, and lat and lon below are strings that, within this class, only
     * updateLocation writes.
     */
    private String age;
    private String carType;
    private String picPath;
    private int gender;
    private String lon;
    private String lat;

    private String mkUser;
    private String mkPassword;

    @Ignore
    private int isOnLine;


    /**
     * A second account and password set kept beside the hx and voip fields above; both sets are
     * persisted and parsed independently of each other.
     */
    private String hxAccountService;
    private String hxPasswordService;
    private String voipAccountService;
    private String voipPasswordService;


    public String getMkUser() {
        return mkUser;
    }

    public String getMkPassword() {
        return mkPassword;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHxAccount() {
        return hxAccount;
    }

    public String getHxPassword() {
        return hxPassword;
    }

    public String getSubAccount() {
        return subAccount;
    }

    public String getSubToken() {
        return subToken;
    }

    public String getVoipAccount() {
        return voipAccount;
    }

    public String getVoipPassword() {
        return voipPassword;
    }

    public String getPhone() {
        return phone;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getVin() {
        return vin;
    }

    public void setHxAccount(String hxAccount) {
        this.hxAccount = hxAccount;
    }

    /**
     * Null or empty input returns null rather than an empty User. Keys must match the field names,
     * and missing ones keep Java defaults such as 0 and null. Malformed JSON makes Gson throw, and
     * a new Gson is built on every call.
     */
    public static User fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(json, User.class);
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHxPassword(String hxPassword) {
        this.hxPassword = hxPassword;
    }

    public void setSubAccount(String subAccount) {
        this.subAccount = subAccount;
    }

    public void setSubToken(String subToken) {
        this.subToken = subToken;
    }

    public void setVoipAccount(String voipAccount) {
        this.voipAccount = voipAccount;
    }

    public void setVoipPassword(String voipPassword) {
        this.voipPassword = voipPassword;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIsOnLine() {
        return isOnLine;
    }

    public void setIsOnLine(int isOnLine) {
        this.isOnLine = isOnLine;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getLon() {
        return lon;
    }

    public String getLat() {
        return lat;
    }

    /**
     * Uses Double.toString, so 31.23 becomes "31.23", while magnitudes below 0.001 switch to E
     * notation such as "1.0E-4"; a null argument throws NullPointerException, and the latitude
     * comes first.
     */
    public void updateLocation(Double geoLat, Double geoLng) {
        this.lat = geoLat.toString();
        this.lon = geoLng.toString();
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public void setMkUser(String mkUser) {
        this.mkUser = mkUser;
    }

    public void setMkPassword(String mkPassword) {
        this.mkPassword = mkPassword;
    }

    /**
     * Only gender 1 counts; 0, the default when unset, and every other value return false.
     */
    public boolean isMan() {
        return getGender() == 1;
    }

    public String getHxAccountService() {
        return hxAccountService;
    }

    public void setHxAccountService(String hxAccountService) {
        this.hxAccountService = hxAccountService;
    }

    public String getHxPasswordService() {
        return hxPasswordService;
    }

    public void setHxPasswordService(String hxPasswordService) {
        this.hxPasswordService = hxPasswordService;
    }

    public String getVoipAccountService() {
        return voipAccountService;
    }

    public void setVoipAccountService(String voipAccountService) {
        this.voipAccountService = voipAccountService;
    }

    public String getVoipPasswordService() {
        return voipPasswordService;
    }

    public void setVoipPasswordService(String voipPasswordService) {
        this.voipPasswordService = voipPasswordService;
    }
}
