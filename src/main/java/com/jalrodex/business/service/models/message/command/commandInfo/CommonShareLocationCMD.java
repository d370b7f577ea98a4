/*
 * Carries one point of a live location share as an ICommand. Every field has a getter and a
 * setter, and toJson serialises the whole object through GsonHelper. The same class is used for
 * both position updates and the end-of-share message.
 */
package com.jalrodex.business.service.models.message.command.commandInfo;

import com.jalrodex.business.service.models.message.command.ICommand;
import com.jalrodex.common.utils.GsonHelper;

/**
 * Command "action_common_share_location": one position of a live location share. Sharing false
 * (with zero position, zero date and no image) ends the share.
 */
public class CommonShareLocationCMD implements ICommand {

    private double lon;
    private double lat;
    private long createDate;
    private String imageUrl;
    private boolean isSharingLocation;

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

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Check this before using the position: when it is false, lon, lat and createDate are 0 and
     * describe no real place or time.
     */
    public boolean isSharingLocation() {
        return isSharingLocation;
    }

    public void setSharingLocation(boolean sharingLocation) {
        isSharingLocation = sharingLocation;
    }

    @Override
    public String toJson() {
        return GsonHelper.toJson(this);
    }
}
