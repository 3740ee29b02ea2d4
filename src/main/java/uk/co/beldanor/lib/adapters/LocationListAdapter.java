/*
 * Shows LocationDetails items as item_location rows, title over subtitle. The ArrayAdapter is
 * backed by the list passed to the constructor, so the adapter's add and remove also change that
 * list.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.LocationDetails;

/**
 * Rows of address search results: title over subtitle.
 */
public class LocationListAdapter extends ArrayAdapter<LocationDetails> {

    public LocationListAdapter(ArrayList<LocationDetails> locations, Context context) {
        super(context, R.layout.item_location, locations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is always an item_location row, since the adapter has a single view
        // type, so it can be rebound as it is.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_location, parent, false);
        LocationDetails location = getItem(position);
        ((TextView) row.findViewById(R.id.txt_location_title)).setText(location.getTitle());
        ((TextView) row.findViewById(R.id.txt_location_subtitle)).setText(location.getSubTitle());
        return row;
    }
}
