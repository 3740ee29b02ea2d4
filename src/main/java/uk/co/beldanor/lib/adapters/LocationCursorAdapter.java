/*
 * Binds the rows of a cursor over saved places to item_location views, with description as the
 * title and postcode as the subtitle. A row is marked activated when its _id is in the set given
 * at construction. The set is kept by reference, not copied, so later changes to it show on the
 * next bind.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Set;

import uk.co.beldanor.lib.R;

/**
 * Rows of saved places (table location): description over postcode. Rows whose _id is in the
 * selected set show as activated.
 */
public class LocationCursorAdapter extends CursorAdapter {

    private final Set<Long> mSelected;

    public LocationCursorAdapter(Context context, Cursor cursor, boolean autoRequery, Set<Long> selected) {
        super(context, cursor, autoRequery);
        mSelected = selected;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_location, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.txt_location_title))
                .setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        ((TextView) view.findViewById(R.id.txt_location_subtitle))
                .setText(cursor.getString(cursor.getColumnIndexOrThrow("postcode")));
        // Set on every bind, to true or false, because a recycled view may still carry the state
        // of another row.
        view.setActivated(mSelected.contains(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
    }
}
