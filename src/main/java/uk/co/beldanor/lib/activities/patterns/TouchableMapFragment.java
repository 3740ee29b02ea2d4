/*
 * Wraps the map's view in a FrameLayout that sees every touch before the map does. It tells the
 * one registered OnMapTouchListener when a finger goes down and when it lifts or the gesture is
 * cancelled. The map still gets each event unchanged. Setting another listener replaces the old
 * one, and with none set, touches pass through unreported.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that reports when a finger goes down on the map and when it is lifted.
 */
public class TouchableMapFragment extends SupportMapFragment {

    public interface OnMapTouchListener {
        void onTouchDown();

        void onTouchUp();
    }

    private OnMapTouchListener mListener;

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout wrapper = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (mListener != null) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            mListener.onTouchDown();
                            break;
                        case MotionEvent.ACTION_UP:
                        // A cancelled gesture is reported as a release as well, so a gesture taken
                        // away from the map still ends with onTouchUp. Extra fingers arrive as
                        // pointer actions and are not reported.
                        case MotionEvent.ACTION_CANCEL:
                            mListener.onTouchUp();
                            break;
                    }
                }
                // Dispatch happens after the report, whatever the listener did, so the map still
                // pans and zooms, and its return value is passed back.
                return super.dispatchTouchEvent(event);
            }
        };
        // The map's own view is built with the wrapper as its parent and then placed inside it, so
        // the wrapper is the fragment's root view.
        wrapper.addView(super.onCreateView(inflater, wrapper, savedInstanceState));
        return wrapper;
    }
}
