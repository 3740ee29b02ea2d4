// Stand-in for Google Play services places (not servable here): the Places of one response; release() empties it.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.List;

public final class PlaceBufferResponse {
    private final List<Place> items;

    PlaceBufferResponse(List<Place> items) {
        this.items = new ArrayList<>(items);
    }

    public Place get(int position) {
        return items.get(position);
    }

    public void release() {
        items.clear();
    }
}
