/*
 * Home screen listing saved pickup places from the local database, highest use count first.
 * loadPlaces reads ids from the location table and loads each place through AmberDataHelper, and
 * showPlaces binds them to a two-line list. Tapping a row opens BookingActivity for that place,
 * and the new-pickup button opens SearchActivity. The list is rebuilt in onRestart, and an empty
 * list sends the user straight to the search screen instead.
 */
package uk.co.beldanor.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;

/**
 * Booking start: the saved places, most used first, each opening a booking, and a new pickup.
 * Without saved places it hands over to the pickup search.
 */
public class HomeActivity extends AmberActivity {

    private ListView mPlacesList;

    public static void show(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<LocationDetails> places = loadPlaces();
        // finish() inside onCreate skips onStart and onResume, so checkPermissions never runs
        // while mPlacesList is still null.
        if (places.isEmpty()) {
            SearchActivity.show(this, false);
            finish();
            return;
        }
        setContentView(R.layout.actv_home);
        bootstrapDrawer().setTitle(getString(R.string.app_name));
        mPlacesList = findViewById(R.id.list_places);
        mPlacesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookingActivity.show(HomeActivity.this, (LocationDetails) parent.getItemAtPosition(position));
            }
        });
        findViewById(R.id.btn_new_pickup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.show(HomeActivity.this, true);
            }
        });
        showPlaces(places);
    }

    /**
     * A booking made meanwhile may have added a place or changed the order.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        showPlaces(loadPlaces());
    }

    private void showPlaces(List<LocationDetails> places) {
        // A new adapter is set on every call. ArrayAdapter fills text1 with toString(); getView
        // then overwrites it with the title and fills text2 with the subtitle.
        mPlacesList.setAdapter(new ArrayAdapter<LocationDetails>(this, android.R.layout.simple_list_item_2, android.R.id.text1, places) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                LocationDetails place = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(place.getTitle());
                ((TextView) row.findViewById(android.R.id.text2)).setText(place.getSubTitle());
                return row;
            }
        });
    }

    private static List<LocationDetails> loadPlaces() {
        List<LocationDetails> places = new ArrayList<>();
        // Only _id is read. Sorting by count DESC puts the most used place first, and the finally
        // block closes the cursor even if loading a place throws.
        Cursor cursor = DataBaseHelper.getDB().query("location", new String[] {"_id"}, null, null, null, null, "count DESC");
        try {
            while (cursor.moveToNext()) {
                places.add(AmberDataHelper.getPlaceFromDatabase(cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        return places;
    }

    @Override
    public void checkPermissions() {
        // Asks for the ALL group at most once per screen instance, passing mPlacesList as the root
        // view.
        _checkAllPermissions(this, mPlacesList, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permissionGroupName) { }
}
