// Stand-in for the AMap search SDK (com.amap.api.services): places and addresses come from android.location.Geocoder.
package com.amap.api.services.geocoder;

/** Forward geocoding is not used by the app; this type only appears in OnGeocodeSearchListener. */
public class GeocodeResult {
}
