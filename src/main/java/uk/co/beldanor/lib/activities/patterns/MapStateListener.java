package uk.co.beldanor.lib.activities.patterns;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Registers itself on the map and its fragment and reports touches, releases, and when the camera
 * starts moving or comes to rest (after a drag, a tap or the app's own camera moves).
 */
public abstract class MapStateListener {

    private final GoogleMap mMap;
    private boolean mTouched;
    private boolean mMoving;
    private boolean mSettled;

    public MapStateListener(GoogleMap map, TouchableMapFragment touchableMapFragment, Activity activity) {
        mMap = map;
        touchableMapFragment.setOnMapTouchListener(new TouchableMapFragment.OnMapTouchListener() {
            @Override
            public void onTouchDown() {
                mTouched = true;
                onMapTouched();
                unsettle();
            }

            @Override
            public void onTouchUp() {
                mTouched = false;
                onMapReleased();
                // A tap moves nothing, so no idle follows: the map is at rest now.
                if (!mMoving) settle();
            }
        });
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                mMoving = true;
                unsettle();
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                mMoving = false;
                // While a finger holds the map, the release settles it.
                if (!mTouched) settle();
            }
        });
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();

    public CameraPosition getPosition() {
        return mMap.getCameraPosition();
    }

    private void unsettle() {
        if (mSettled) {
            mSettled = false;
            onMapUnsettled();
        }
    }

    private void settle() {
        if (!mSettled) {
            mSettled = true;
            onMapSettled();
        }
    }
}
