// Stand-in for Google Play services places (not servable here): options of a places client (none are used).
package com.google.android.gms.location.places;

public final class PlacesOptions {
    private PlacesOptions() {}
}
