// Stand-in for Google Play services places (not servable here): the AutocompletePredictions of one response; release() empties it.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBufferResponse implements Iterable<AutocompletePrediction> {
    private final List<AutocompletePrediction> items;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> items) {
        this.items = new ArrayList<>(items);
    }

    public void release() {
        items.clear();
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return items.iterator();
    }
}
