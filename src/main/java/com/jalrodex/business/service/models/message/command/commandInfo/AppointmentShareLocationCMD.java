/*
 * Carries one appointment location update as an ICommand whose toJson serialises all six fields,
 * including imageUrl, hxAccount and isFinished, which have setters but no getters. Only lon, lat
 * and orderNumber can be read back from an instance.
 */
package com.jalrodex.business.service.models.message.command.commandInfo;

import com.jalrodex.business.service.models.message.command.ICommand;
import com.jalrodex.common.utils.GsonHelper;

/**
 * Command "action_appointment_share_location": the worker's position while serving an
 * appointment, or, with isFinished true and only the order number, the end of that appointment.
 */
public class AppointmentShareLocationCMD implements ICommand {

    private double lon;
    private double lat;
    private String imageUrl;
    private String orderNumber;
    private String hxAccount;
    private boolean isFinished;

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setHxAccount(String hxAccount) {
        this.hxAccount = hxAccount;
    }

    /**
     * For the end message, set this and the order number only. lon and lat then stay 0 and the
     * strings stay null, so a reader must check isFinished before it uses the position.
     */
    public void setIsFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }
}
