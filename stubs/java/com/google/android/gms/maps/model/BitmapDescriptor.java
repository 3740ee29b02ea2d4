// Stand-in for Google Play services maps (not servable here): a marker image (the plain map draws none).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {}
}
