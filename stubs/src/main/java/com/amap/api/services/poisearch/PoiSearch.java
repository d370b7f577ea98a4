// Stand-in for the AMap search SDK (com.amap.api.services): places and addresses come from android.location.Geocoder.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SharedGeocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Place search through SharedGeocoder.get(context). A non-empty keyword asks
 * getFromLocationName(keyword, n, listener); an empty keyword with a SearchBound asks
 * getFromLocation(center, n); n = (pageNum + 1) * pageSize, pages counted from 0. Each Address with
 * coordinates (or any, for a bound search, which falls back to the centre) becomes a PoiItem; the
 * page is posted to onPoiSearched on the main looper with rCode 1000 (an empty page too), or a null
 * result and rCode 1900 when the Geocoder is absent or fails. Category and city are not applied.
 */
public class PoiSearch {
    private static final int SUCCESS = 1000;
    private static final int FAILED = 1900;

    private final Context context;
    private final Query query;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        int wanted = (query.getPageNum() + 1) * query.getPageSize();
        if (!Geocoder.isPresent()) {
            deliver(null);
        } else if (!TextUtils.isEmpty(query.getQueryString())) {
            SharedGeocoder.get(context).getFromLocationName(query.getQueryString(), wanted, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    deliver(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    deliver(null);
                }
            });
        } else if (bound != null) {
            try {
                deliver(SharedGeocoder.get(context).getFromLocation(bound.getCenter().getLatitude(),
                        bound.getCenter().getLongitude(), wanted));
            } catch (IOException e) {
                deliver(null);
            }
        } else {
            deliver(new ArrayList<Address>());
        }
    }

    /** Turns the addresses into the query's page and posts it; null addresses mean failure. */
    private void deliver(List<Address> addresses) {
        PoiResult result = null;
        if (addresses != null) {
            ArrayList<PoiItem> items = new ArrayList<>();
            for (Address address : addresses) {
                LatLonPoint point = address.hasLatitude() && address.hasLongitude()
                        ? new LatLonPoint(address.getLatitude(), address.getLongitude())
                        : bound != null ? bound.getCenter() : null;
                if (point != null) {
                    items.add(toPoiItem(address, point));
                }
            }
            int from = Math.min(items.size(), query.getPageNum() * query.getPageSize());
            int to = Math.min(items.size(), from + query.getPageSize());
            result = new PoiResult(query, new ArrayList<>(items.subList(from, to)));
        }
        final PoiResult posted = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(posted, posted == null ? FAILED : SUCCESS);
                }
            }
        });
    }

    private static PoiItem toPoiItem(Address address, LatLonPoint point) {
        String line = text(address.getAddressLine(0));
        String title = address.getFeatureName() != null ? address.getFeatureName() : line;
        return new PoiItem(point, title, line, text(address.getAdminArea()), text(address.getLocality()),
                text(address.getSubLocality()));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String queryString, String category, String city) {
            this.queryString = queryString;
            this.category = category;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCity() {
            return city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages are counted from 0. */
        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        /** Same keyword, category, city and page size; the page number is not compared. */
        public boolean queryEquals(Query other) {
            return other != null && TextUtils.equals(queryString, other.queryString)
                    && TextUtils.equals(category, other.category) && TextUtils.equals(city, other.city)
                    && pageSize == other.pageSize;
        }
    }

    /** Range and sort order are not applied: a Geocoder answers around the centre only. */
    public static class SearchBound {
        private final LatLonPoint center;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
        }

        public LatLonPoint getCenter() {
            return center;
        }
    }
}
