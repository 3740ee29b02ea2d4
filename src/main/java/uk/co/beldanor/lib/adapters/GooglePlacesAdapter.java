/*
 * Shows place autocomplete predictions in item_location rows, with the primary text as the title
 * and the secondary text as the subtitle. Each addPlaces batch is appended after the items already
 * held, so clearing before a new query is left to the caller.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;

import java.util.ArrayList;
import java.util.List;

import uk.co.beldanor.lib.R;

/**
 * Rows of place predictions: the place name over its address.
 */
public class GooglePlacesAdapter extends ArrayAdapter<AutocompletePrediction> {

    public GooglePlacesAdapter(Context context) {
        super(context, R.layout.item_location);
    }

    /** Keeps frozen copies of the predictions and releases the buffer. */
    public void addPlaces(AutocompletePredictionBufferResponse predictions) {
        List<AutocompletePrediction> places = new ArrayList<>();
        for (AutocompletePrediction prediction : predictions) {
            // freeze() makes a copy that outlives the buffer, since the buffer's own items cannot
            // be used after release.
            places.add(prediction.freeze());
        }
        predictions.release();
        addAll(places);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_location, parent, false);
        // Passing null to getPrimaryText and getSecondaryText returns the plain texts, with no
        // style marking the matched part.
        AutocompletePrediction prediction = getItem(position);
        ((TextView) row.findViewById(R.id.txt_location_title)).setText(prediction.getPrimaryText(null));
        ((TextView) row.findViewById(R.id.txt_location_subtitle)).setText(prediction.getSecondaryText(null));
        return row;
    }
}
