// Stand-in for Google Play services maps (not servable here): a plain view that pans its GoogleMap when dragged.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** getMapAsync hands the fragment's one GoogleMap on the main looper, once its view is laid out. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return map().onTouch(event);
            }
        };
        view.setBackgroundColor(0xFFEAE6DF);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        Runnable ready = new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map());
            }
        };
        // A view not yet attached runs it after its first layout.
        if (getView() != null) getView().post(ready);
        else new Handler(Looper.getMainLooper()).post(ready);
    }

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(this);
        return map;
    }
}
