/*
 * Stand-in for the Tencent map SDK (a native renderer that no JVM loads): the map of one MapView.
 * It keeps the camera, the circles, the my-location switch and the listeners; its markers are the
 * MapView's child views. animateCamera moves the camera at once and then reports onCameraChange
 * and onCameraChangeFinished, posted on the main thread. Drags come from the MapView.
 */
package com.tencent.tencentmap.mapsdk.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinished(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CircleOptions> circles = new ArrayList<>();
    private final List<TencentMapGestureListener> gestureListeners = new ArrayList<>();
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    /** Starts at 0,0; a position without a target keeps the current one. */
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);

    TencentMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void animateCamera(CameraUpdate update) {
        LatLng target = update.position.target != null ? update.position.target : camera.target;
        camera = new CameraPosition(target, update.position.zoom, 0, 0);
        mapView.placeMarkers();
        final CameraPosition reported = camera;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reportCameraChange(reported);
            }
        });
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mapView.getContext(), options);
        marker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick((Marker) v);
                }
            }
        });
        mapView.addView(marker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void addTencentMapGestureListener(TencentMapGestureListener listener) {
        gestureListeners.add(listener);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    CameraPosition getCamera() {
        return camera;
    }

    /** Pixels per degree at the camera's zoom: 256 px span the 360 degrees at zoom 0. */
    double pixelsPerDegree() {
        return 256 * Math.pow(2, camera.zoom) / 360;
    }

    void dragStarted(float x, float y) {
        for (TencentMapGestureListener listener : new ArrayList<>(gestureListeners)) {
            listener.onDown(x, y);
        }
    }

    /** The finger moved by dx, dy pixels: the map follows it, so the target moves the other way. */
    void dragged(float dx, float dy) {
        for (TencentMapGestureListener listener : new ArrayList<>(gestureListeners)) {
            listener.onScroll(dx, dy);
        }
        double ppd = pixelsPerDegree();
        LatLng target = new LatLng(camera.target.latitude + dy / ppd, camera.target.longitude - dx / ppd);
        camera = new CameraPosition(target, camera.zoom, 0, 0);
        mapView.placeMarkers();
    }

    void dragEnded(float x, float y, boolean moved) {
        for (TencentMapGestureListener listener : new ArrayList<>(gestureListeners)) {
            listener.onUp(x, y);
        }
        if (moved) {
            reportCameraChange(camera);
        }
    }

    void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void reportCameraChange(CameraPosition position) {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
            cameraChangeListener.onCameraChangeFinished(position);
        }
    }
}
