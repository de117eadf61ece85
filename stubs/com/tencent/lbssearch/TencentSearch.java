/*
 * Stand-in for the Tencent LBS search service (a server), answered by Android's own Geocoder
 * (under Robolectric, the host's Geocoder supplies the places):
 * - geo2address: getFromLocation(lat, lng, 1); city = locality, or admin area when null.
 * - search (Nearby): getFromLocation(lat, lng, page_size), kept when within the radius.
 * - suggestion: getFromLocationName(keyword, 10), kept when the name or address holds it.
 * Places without coordinates are left out. The Geocoder runs on a worker thread; the answer comes
 * on the main thread: onSuccess(200, ...), or onFailure when there is no Geocoder, it fails
 * (IOException), or a reverse geocode finds no address.
 */
package com.tencent.lbssearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.param.SuggestionParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.lbssearch.object.result.SuggestionResultObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TencentSearch {

    private static final int OK = 200;
    private static final int NOT_FOUND = 404;
    private static final int UNAVAILABLE = 503;

    /** One Geocoder question, asked on the worker thread; null means "nothing found". */
    private interface Query {
        BaseObject ask(Geocoder geocoder) throws IOException;
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
        this.context = context;
    }

    public void geo2address(Geo2AddressParam param, HttpResponseListener listener) {
        final Location point = param.getLocation();
        run(new Query() {
            @Override
            public BaseObject ask(Geocoder geocoder) throws IOException {
                List<Address> found = geocoder.getFromLocation(point.lat, point.lng, 1);
                if (found == null || found.isEmpty()) {
                    return null;
                }
                Address address = found.get(0);
                Geo2AddressResultObject result = new Geo2AddressResultObject();
                result.result.ad_info.city = address.getLocality() != null
                        ? address.getLocality() : address.getAdminArea();
                return result;
            }
        }, listener);
    }

    public void search(SearchParam param, HttpResponseListener listener) {
        final Location point = param.getBoundary().getPoint();
        final int radius = param.getBoundary().getR();
        final int pageSize = param.getPageSize();
        run(new Query() {
            @Override
            public BaseObject ask(Geocoder geocoder) throws IOException {
                List<Address> found = geocoder.getFromLocation(point.lat, point.lng, pageSize);
                SearchResultObject result = new SearchResultObject();
                result.data = new ArrayList<>();
                if (found == null) {
                    return result;
                }
                float[] distance = new float[1];
                for (Address address : found) {
                    if (!address.hasLatitude() || !address.hasLongitude()) {
                        continue;
                    }
                    android.location.Location.distanceBetween(point.lat, point.lng,
                            address.getLatitude(), address.getLongitude(), distance);
                    if (distance[0] <= radius) {
                        SearchResultObject.SearchResultData data = result.new SearchResultData();
                        data.title = title(address);
                        data.address = address.getAddressLine(0);
                        data.location = location(address);
                        result.data.add(data);
                    }
                }
                return result;
            }
        }, listener);
    }

    public void suggestion(SuggestionParam param, HttpResponseListener listener) {
        final String keyword = param.getKeyword();
        run(new Query() {
            @Override
            public BaseObject ask(Geocoder geocoder) throws IOException {
                List<Address> found = geocoder.getFromLocationName(keyword, 10);
                SuggestionResultObject result = new SuggestionResultObject();
                result.data = new ArrayList<>();
                if (found == null) {
                    return result;
                }
                for (Address address : found) {
                    if (!address.hasLatitude() || !address.hasLongitude()) {
                        continue;
                    }
                    String title = title(address);
                    String line = address.getAddressLine(0);
                    if ((title != null && title.contains(keyword)) || (line != null && line.contains(keyword))) {
                        SuggestionResultObject.SuggestionData data = new SuggestionResultObject.SuggestionData();
                        data.title = title;
                        data.address = line;
                        data.location = location(address);
                        result.data.add(data);
                    }
                }
                return result;
            }
        }, listener);
    }

    private static String title(Address address) {
        return address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
    }

    private static Location location(Address address) {
        return new Location((float) address.getLatitude(), (float) address.getLongitude());
    }

    private void run(final Query query, final HttpResponseListener listener) {
        if (!Geocoder.isPresent()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(UNAVAILABLE, "no geocoder on this device", null);
                }
            });
            return;
        }
        final Geocoder geocoder = new Geocoder(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final BaseObject result = query.ask(geocoder);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                listener.onSuccess(OK, result);
                            } else {
                                listener.onFailure(NOT_FOUND, "no address for this point", null);
                            }
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(UNAVAILABLE, e.toString(), e);
                        }
                    });
                }
            }
        }, "TencentSearch").start();
    }
}
