// Stand-in for Google Play services maps (not servable here): a marker kept by GoogleMap.
package com.google.android.gms.maps.model;

/**
 * Setters only store values here, whereas a real Marker also redraws itself on the map.
 */
public final class Marker {
    private LatLng position;
    private float rotation;
    private boolean visible;
    private String title;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.position;
        rotation = options.rotation;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
