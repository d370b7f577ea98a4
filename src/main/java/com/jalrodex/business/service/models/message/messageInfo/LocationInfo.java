/*
 * Keeps the fields of a location message and merges newer copies into them through update.
 * getContentSummary returns one fixed resource string whatever the fields hold, and toJson
 * serialises all five fields. Only url has no getter.
 */
package com.jalrodex.business.service.models.message.messageInfo;

import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.message.IMessageInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;

import java.io.Serializable;

/**
 * A location message (type 4): address, POI title, position and the map screenshot URL.
 */
public class LocationInfo implements Serializable, IMessageInfo {

    private String address;
    private String poi;
    private double lat;
    private double lon;
    private String url;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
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

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Strings merge when non-null, coordinates when non-zero. newInfo must be a LocationInfo.
     */
    @Override
    public void update(IMessageInfo newInfo) {
        if (newInfo != null) {
            // The cast throws ClassCastException when another IMessageInfo type is passed.
            LocationInfo info = (LocationInfo) newInfo;
            if (info.address != null) {
                address = info.address;
            }
            if (info.poi != null) {
                poi = info.poi;
            }
            // Zero is treated as unset, so a real coordinate of exactly 0 can never replace an
            // earlier one. For example, an old lat of 31.2 and a new lat of 0 leaves 31.2.
            if (info.lat != 0) {
                lat = info.lat;
            }
            if (info.lon != 0) {
                lon = info.lon;
            }
            // A copy that carries only url updates the map screenshot without touching the address
            // or the position.
            if (info.url != null) {
                url = info.url;
            }
        }
    }

    @Override
    public String getContentSummary() {
        return ServiceUtils.getString(R.string.message_summary_location);
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }
}
