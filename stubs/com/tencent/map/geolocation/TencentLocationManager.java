/*
 * Stand-in for the Tencent location SDK (a device), on Android's own LocationManager and Geocoder.
 * Each round reads the last known fix (GPS, then network, then passive), reverse-geocodes it on a
 * worker thread and calls onLocationChanged on the main thread with ERROR_OK and
 * city = locality, cityCode = the postal code (or, when absent, a six-digit code derived from the
 * admin area), address = address line 0. With no fix, no permission, no Geocoder, a Geocoder
 * failure or no address, it calls onLocationChanged(null, NO_LOCATION, reason) instead. Rounds
 * repeat every interval ms until removeUpdates(listener).
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TencentLocationManager {

    private static final int NO_LOCATION = 1;
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private static TencentLocationManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Runnable> rounds = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    /** One manager per application (a new one when the application changes, as between tests). */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TencentLocationManager(app);
        }
        return instance;
    }

    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        Runnable round = new Runnable() {
            @Override
            public void run() {
                locate(this, request.interval, listener);
            }
        };
        rounds.put(listener, round);
        mainHandler.post(round);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Runnable round = rounds.remove(listener);
        if (round != null) {
            mainHandler.removeCallbacks(round);
        }
    }

    private void locate(final Runnable round, final long interval, final TencentLocationListener listener) {
        final Location fix = lastKnownFix();
        if (fix == null) {
            deliver(round, interval, listener, null, "no last known location (or no permission)");
            return;
        }
        if (!Geocoder.isPresent()) {
            deliver(round, interval, listener, null, "no geocoder on this device");
            return;
        }
        final Geocoder geocoder = new Geocoder(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TencentLocation location = null;
                String reason;
                try {
                    List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        Address address = found.get(0);
                        location = new TencentLocation(fix.getLatitude(), fix.getLongitude(),
                                address.getLocality(), cityCode(address), address.getAddressLine(0));
                    }
                    reason = "no address for the last known location";
                } catch (IOException e) {
                    reason = e.toString();
                }
                final TencentLocation result = location;
                final String why = reason;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(round, interval, listener, result, why);
                    }
                });
            }
        }, "TencentLocationManager").start();
    }

    /** Calls the listener if this round is still registered, then schedules the next round. */
    private void deliver(Runnable round, long interval, TencentLocationListener listener,
                         TencentLocation location, String reason) {
        if (rounds.get(listener) != round) {
            return;
        }
        if (location != null) {
            listener.onLocationChanged(location, TencentLocation.ERROR_OK, "");
        } else {
            listener.onLocationChanged(null, NO_LOCATION, reason);
        }
        if (rounds.get(listener) == round) {
            mainHandler.postDelayed(round, interval);
        }
    }

    private Location lastKnownFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        for (String provider : PROVIDERS) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null) {
                    return fix;
                }
            } catch (SecurityException e) {
                // Not allowed for this provider: try the next one.
            }
        }
        return null;
    }

    private static String cityCode(Address address) {
        if (address.getPostalCode() != null) {
            return address.getPostalCode();
        }
        String adminArea = address.getAdminArea() != null ? address.getAdminArea() : "";
        return String.format(Locale.US, "%06d", (adminArea.hashCode() & 0x7fffffff) % 1000000);
    }
}
