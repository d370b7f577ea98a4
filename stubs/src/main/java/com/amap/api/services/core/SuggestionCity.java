// Stand-in for the AMap search SDK (com.amap.api.services): places and addresses come from android.location.Geocoder.
package com.amap.api.services.core;

/** PoiSearch never suggests cities (a Geocoder has no such answer), so none is ever made by the stand-in. */
public class SuggestionCity {
    private final String cityName;

    public SuggestionCity(String cityName) {
        this.cityName = cityName;
    }

    public String getCityName() {
        return cityName;
    }
}
