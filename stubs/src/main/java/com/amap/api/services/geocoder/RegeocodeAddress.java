// Stand-in for the AMap search SDK (com.amap.api.services): places and addresses come from android.location.Geocoder.
package com.amap.api.services.geocoder;

import android.location.Address;

/**
 * Built from an android.location.Address; a missing field is "":
 * formatAddress = address line 0, city = locality, district = subLocality, township = thoroughfare,
 * street = thoroughfare, number = subThoroughfare (else featureName).
 */
public class RegeocodeAddress {
    private final String formatAddress;
    private final String city;
    private final String district;
    private final String township;
    private final StreetNumber streetNumber;

    RegeocodeAddress(Address address) {
        formatAddress = text(address.getAddressLine(0));
        city = text(address.getLocality());
        district = text(address.getSubLocality());
        township = text(address.getThoroughfare());
        String number = address.getSubThoroughfare() != null ? address.getSubThoroughfare() : address.getFeatureName();
        streetNumber = new StreetNumber(text(address.getThoroughfare()), text(number));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }
}
