/*
 * Holds the data of one appointment message: the customer and the worker, their cars, the place
 * and the time, plus a type string and a status string. The type decides what the is...Message and
 * is...Appointment predicates answer and which string resource getContentSummary returns. The
 * three static factories each preset a type and a starting status. update merges only the status
 * from a newer copy, so every other field keeps the value it was first given.
 */
package com.jalrodex.business.service.models.message.messageInfo;

import android.text.TextUtils;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants.AppointmentStatus;
import com.jalrodex.business.service.constants.Constants.AppointmentType;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;

import java.io.Serializable;

/**
 * Stored through LiteOrm in the appointment_message table, one row per appointment id.
 */
@Table("appointment_message")
public class AppointmentInfo implements Serializable, IMessageInfo {

    private String userName;
    /**
     * Read by isMan, which is true only for SEX_MAN (1); the default 0 and every other value read
     * as not a man.
     */
    private int gender;
    private long appointmentTime;
    private String carType;
    private String carNumber;
    private String foursName;
    private String picUrl;
    private double lat;
    private double lon;
    private long createDate;
    private String address;
    /**
     * Compared against the AppointmentType constants by the predicates and by getContentSummary; a
     * null or unmatched value gives false from each predicate and the generic appointment summary.
     */
    private String type;
    private String orderNo;
    private long workerid;
    private long userid;
    private String workerPhone;
    private String memo;
    private String brand;
    private double km;
    private String userPhone;
    /**
     * Read by isAm against AM (0) and PM (1); the default 0 makes a freshly built object report
     * morning.
     */
    private int amorpm;
    private String workerHXAccount;
    private String userHxAccount;
    private String workerName;
    /**
     * Holds an AppointmentStatus constant; it is the only field update copies, and isCompleted
     * treats null as completed.
     */
    private String status;
    private String workerCarNumber;
    /**
     * BY_MYSELF means the key is not generated, so the caller must set id before saving.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    private long id;

    /**
     * Reference values for gender and amorpm; no other codes are defined in this class.
     */
    public static final int SEX_MAN = 1;
    public static final int PM = 1;
    public static final int AM = 0;


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public long getAppointmentTime() {
        return appointmentTime;
    }

    public void setAppointmentTime(long appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    /**
     * Exact match on AM, so any amorpm other than 0, such as PM (1) or a stray 2, gives false.
     */
    public boolean isAm() {
        return amorpm == AM;
    }


    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public String getFoursName() {
        return foursName;
    }

    public void setFoursName(String foursName) {
        this.foursName = foursName;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Exact match on SEX_MAN: gender 1 gives true, while gender 0 or 2 gives false.
     */
    public boolean isMan() {
        return gender == SEX_MAN;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public long getWorkerid() {
        return workerid;
    }

    public void setWorkerid(long workerid) {
        this.workerid = workerid;
    }

    public String getWorkerPhone() {
        return workerPhone;
    }

    public void setWorkerPhone(String workerPhone) {
        this.workerPhone = workerPhone;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public long getUserid() {
        return userid;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public double getKm() {
        return km;
    }

    public void setKm(double km) {
        this.km = km;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public int getAmorpm() {
        return amorpm;
    }

    public void setAmorpm(int amorpm) {
        this.amorpm = amorpm;
    }

    /**
     * A null or empty type returns false without comparing.
     */
    public boolean isSecondCarMessage() {
        return TextUtils.isEmpty(type) ? false : type.equals(AppointmentType.SECOND_CAR);
    }

    /**
     * Same empty guard as isSecondCarMessage; equals is exact and case-sensitive, so only the
     * exact CAR_REPAIR string matches.
     */
    public boolean isRepairCarMessage() {
        return TextUtils.isEmpty(type) ? false : type.equals(AppointmentType.CAR_REPAIR);
    }

    public String getWorkerHXAccount() {
        return workerHXAccount;
    }

    public void setWorkerHXAccount(String workerHXAccount) {
        this.workerHXAccount = workerHXAccount;
    }

    public String getUserHxAccount() {
        return userHxAccount;
    }

    public void setUserHxAccount(String userHxAccount) {
        this.userHxAccount = userHxAccount;
    }

    public String getWorkerName() {
        return workerName;
    }

    public void setWorkerName(String workerName) {
        this.workerName = workerName;
    }

    /**
     * Same test as isRepairCarMessage.
     */
    public boolean isCarRepairAppointment(){
        return TextUtils.isEmpty(type) ? false : type.equals(AppointmentType.CAR_REPAIR);
    }

    /**
     * Same test as isSecondCarMessage.
     */
    public boolean isSecondCarAppointment(){
        return TextUtils.isEmpty(type) ? false : type.equals(AppointmentType.SECOND_CAR);
    }

    /**
     * The only test for CAR_ASSISTANT; unlike the other two kinds it has no ...Message
     * counterpart.
     */
    public boolean isAssistantAppointment(){
        return TextUtils.isEmpty(type) ? false : type.equals(AppointmentType.CAR_ASSISTANT);
    }

    /**
     * Each factory leaves every other field at its default, including id 0, so the caller fills in
     * the data and sets id before the object is saved.
     */
    public static AppointmentInfo createCarRepairAppointment(){
        AppointmentInfo appointmentInfo = new AppointmentInfo();
        appointmentInfo.setType(AppointmentType.CAR_REPAIR);
        appointmentInfo.setStatus(AppointmentStatus.COMPLETE);
        return appointmentInfo;
    }
    public static AppointmentInfo createSecondCarAppointment(){
        AppointmentInfo appointmentInfo = new AppointmentInfo();
        appointmentInfo.setType(AppointmentType.SECOND_CAR);
        appointmentInfo.setStatus(AppointmentStatus.COMPLETE);
        return appointmentInfo;
    }
    /**
     * Unlike the two factories above, this one starts the status at START rather than COMPLETE.
     */
    public static AppointmentInfo createAssistantAppointment(){
        AppointmentInfo appointmentInfo = new AppointmentInfo();
        appointmentInfo.setType(AppointmentType.CAR_ASSISTANT);
        appointmentInfo.setStatus(AppointmentStatus.START);
        return appointmentInfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWorkerCarNumber() {
        return workerCarNumber;
    }

    public void setWorkerCarNumber(String workerCarNumber) {
        this.workerCarNumber = workerCarNumber;
    }

    public long getId() {
        return id;
    }

    /**
     * Takes an int that widens into the long id, so only ids within int range can be assigned
     * through this setter.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * A null status counts as completed; otherwise the status must exactly match COMPLETE, so a
     * status of START gives false.
     */
    public boolean isCompleted() {
        return status == null ? true : status.equals(AppointmentStatus.COMPLETE);
    }

    /**
     * Merges a newer copy into this one, copying status only when the newer copy has one; all
     * other fields are left as they are, and a null newInfo does nothing.
     */
    @Override
    public void update(IMessageInfo newInfo) {
        if(newInfo != null) {
            // The cast needs newInfo to be an AppointmentInfo; any other IMessageInfo type throws
            // ClassCastException here.
            AppointmentInfo info = (AppointmentInfo) newInfo;
            if (info.status != null) {
                status = info.status;
            }
        }
    }

    /**
     * Tries SECOND_CAR, then CAR_REPAIR, then CAR_ASSISTANT, calling equals on the constant so a
     * null type doesn't throw; a null or unknown type falls through to the generic appointment
     * string.
     */
    @Override
    public String getContentSummary() {
        return AppointmentType.SECOND_CAR.equals(type) ? ServiceUtils.getString(R.string.message_summary_second_car) : AppointmentType.CAR_REPAIR.equals(type) ? ServiceUtils.getString(R.string.message_summary_car_repair) : AppointmentType.CAR_ASSISTANT.equals(type) ? ServiceUtils.getString(R.string.message_summary_car_assistant) : ServiceUtils.getString(R.string.message_summary_appointment);
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }
}
