// Stand-in for Google Play services maps (not servable here): keeps camera, padding, markers; tells camera listeners.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Camera moves (API or drag) tell the listeners and end in one idle call posted to the main looper. */
public final class GoogleMap {
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int padLeft, padTop, padRight, padBottom;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;
    private boolean idlePending, dragging;
    private float lastX, lastY;
    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            idlePending = false;
            if (idleListener != null) idleListener.onCameraIdle();
        }
    };

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update);
    }

    /** Applies the update at once (no animation frames). */
    public void animateCamera(CameraUpdate update) {
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (update.bounds != null) {
            int p = update.padding;
            double w = width() - padLeft - padRight - 2 * p, h = height() - padTop - padBottom - 2 * p;
            if (w <= 0 || h <= 0) throw new IllegalStateException("View size is too small after padding is applied.");
            double x0 = Projection.x(update.bounds.southwest.longitude), x1 = Projection.x(update.bounds.northeast.longitude);
            if (x1 < x0) x1 += 1;
            double y0 = Projection.y(update.bounds.northeast.latitude), y1 = Projection.y(update.bounds.southwest.latitude);
            double scale = Math.min(w / (x1 - x0), h / (y1 - y0)) / (256 * metrics().density);
            setZoom((float) (Math.log(scale) / Math.log(2)));
            target = new LatLng(Projection.lat((y0 + y1) / 2), Projection.lng((x0 + x1) / 2));
        } else {
            if (update.target != null) target = update.target;
            if (!Float.isNaN(update.zoom)) setZoom(update.zoom);
        }
        settle();
    }

    public Projection getProjection() {
        int w = width(), h = height();
        return new Projection(target, zoom, metrics().density,
                padLeft + (w - padLeft - padRight) / 2.0, padTop + (h - padTop - padBottom) / 2.0);
    }

    /** The camera target shows at the centre of the area inside the padding. */
    public void setPadding(int left, int top, int right, int bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The flag is ignored, so no location permission is needed; the real map throws a
     * SecurityException when enabling it without one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // No location layer is drawn.
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    /** Stand-in inspection only (not in the real API): the markers on the map, in order of adding. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    /** A finger dragged over the map view pans the camera with it; lifting it ends the move. */
    boolean onTouch(MotionEvent e) {
        // Only one-finger panning is handled; pinch and double-tap zoom, which the real map
        // supports, do nothing here.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && moveStartedListener != null) {
                    moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                }
                dragging = true;
                Projection p = getProjection();
                target = p.fromScreen(p.cx + lastX - e.getX(), p.cy + lastY - e.getY());
                        break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle();
                }
                break;
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    private void settle() {
        if (!dragging && !idlePending) {
            idlePending = true;
            handler.post(idle);
        }
    }

    private void setZoom(float z) {
        zoom = Math.max(2, Math.min(21, z));
    }

    private DisplayMetrics metrics() {
        View v = fragment.getView();
        return (v != null ? v.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    /**
     * Before layout this falls back to the display size, so newLatLngBounds still works; the real
     * map throws for it while the map view has no size.
     */
    private int width() {
        View v = fragment.getView();
        return v != null && v.getWidth() > 0 ? v.getWidth() : metrics().widthPixels;
    }

    private int height() {
        View v = fragment.getView();
        return v != null && v.getHeight() > 0 ? v.getHeight() : metrics().heightPixels;
    }
}
