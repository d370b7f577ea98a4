/*
 * Plain row holder whose public, mutable fields are set by the constructor. isChoose marks the
 * selected row, and latLonPoint keeps that row's AMap coordinate.
 */
package com.jalrodex.business.service.models;

import com.amap.api.services.core.LatLonPoint;

/**
 * One row of the address list on the send-location screen.
 */
public class SearchAddressInfo {

    public String title;
    public String addressName;
    public boolean isChoose;
    public LatLonPoint latLonPoint;

    public SearchAddressInfo(String title, String addressName, boolean isChoose, LatLonPoint latLonPoint) {
        this.title = title;
        this.addressName = addressName;
        this.isChoose = isChoose;
        this.latLonPoint = latLonPoint;
    }
}
