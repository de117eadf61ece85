/*
 * Stand-in for the Tencent map SDK (a native renderer that no JVM loads): a FrameLayout that
 * draws no tiles. It holds each marker as a clickable child ImageView, placed by projecting its
 * lat/lng around the camera target with a linear scale for the zoom (icon bottom-centre on the
 * point). A drag pans the camera: onDown, onScroll per move, onUp, then a camera change.
 */
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

public class MapView extends FrameLayout {

    private TencentMap map;
    private boolean dragging;
    private boolean moved;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TencentMap getMap() {
        if (map == null) {
            map = new TencentMap(this);
        }
        return map;
    }

    /** Nothing runs in the background to start, resume, pause or stop. */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** Drops pending camera reports and the markers. The map object stays usable. */
    public void onDestroy() {
        getMap().destroy();
        removeAllViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeMarkers();
    }

    void placeMarkers() {
        LatLng target = getMap().getCamera().target;
        double ppd = getMap().pixelsPerDegree();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Marker) {
                LatLng position = ((Marker) child).getPosition();
                double x = getWidth() / 2.0 + (position.longitude - target.longitude) * ppd;
                double y = getHeight() / 2.0 - (position.latitude - target.latitude) * ppd;
                child.setTranslationX((float) (x - child.getWidth() / 2.0));
                child.setTranslationY((float) (y - child.getHeight()));
            }
        }
    }

    /** Takes the touch from a marker once the finger moves past the touch slop. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            return Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDrag(x, y);
                } else if (x != lastX || y != lastY) {
                    moved = true;
                    getMap().dragged(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    getMap().dragEnded(x, y, moved);
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(float x, float y) {
        dragging = true;
        moved = false;
        lastX = x;
        lastY = y;
        getMap().dragStarted(x, y);
    }
}
