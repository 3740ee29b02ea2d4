/*
 * Shows a map with the taxi and pickup point of each active booking, plus the distance and
 * estimated minutes between the first pair. A background loader reads active bookings from the
 * local database, asks the server for each vehicle's position and, where needed, the pickup
 * coordinates, and returns a list of DescriptionLocation. onLoadFinished redraws the markers,
 * frames the camera and fills the distance and time labels, or shows a dialog on an error or an
 * empty result. A Google API client connected in onStart and onResume supplies the user's
 * location. A Handler runnable restarts the loader every ten seconds while bookings are active and
 * the activity is resumed; because the map arrives asynchronously, load results that come before
 * onMapReady are ignored and handed over again once the map is set.
 */
package uk.co.beldanor.lib.activities.wheresmycar;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.EOFException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermission;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.patterns.DexterCallback;
import uk.co.beldanor.lib.activities.patterns.DexterWrapper;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.SpannableStringBuilder;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;
import uk.me.jstott.jcoord.OSRef;

/**
 * Acts at once as loader callbacks, Google API client callbacks, location listener and map-ready
 * callback, so every result lands on this instance and works on its shared fields.
 */
public class TrackMyCarActivity extends AmberActivity implements LoaderManager.LoaderCallbacks<List<DescriptionLocation>>, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {
    private static final String LOG_CAT = "TrackMyCarActivity";
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Shared by every instance; passed to requestLocationUpdates in onConnected.
     */
    private static final LocationRequest MY_LOCATION_REQUEST = LocationRequest.create()
            .setInterval(5 * 1000) // 5 seconds, in milliseconds
            .setFastestInterval(16) // 60 frames per second, in milliseconds
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Not final: onCreate fills it from the latitude and longitude string resources before calling
     * getMapAsync, so it is set by the time initMap reads it.
     */
    private static LatLng DEFAULT_POSITION;
    /**
     * Divisor for server coordinates: an integer of 187200000 becomes 52.0 degrees.
     */
    private static final double MOBITEXI_LAT_LNG_TRANSFORM = 3600000.0;
    /**
     * Miles per meter: 1609.344 meters times this gives about 1.0 mile.
     */
    private static final double METERS_TO_MILES = 0.000621371192;
    /**
     * Used as a divisor in convertMilesToTime, so 3 miles gives 6 minutes.
     */
    private static final double TAXI_MINUTES_PER_MILE = 0.5;
    /**
     * Delay in milliseconds between the refreshes run by mTimerRefresh.
     */
    private static final long REFRESH_TIME = 10 * 1000;
    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationClient;
    private RelativeLayout content;
    /**
     * Created when the activity is constructed on the main thread, so mTimerRefresh runs there and
     * may touch views.
     */
    private Handler mHandler = new Handler();
    private Context applicationContext;
    /**
     * Rebuilt in each onStart; used after that from onResume, onPause, onStop and the connection
     * callbacks.
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Taxi markers currently on the map; read by showAllPins to frame the camera and hidden by
     * resetTaxiLocation. Cleared together with the map in onLoadFinished.
     */
    private List<Marker> mMarkersTaxi = new ArrayList<>();
    /**
     * Pickup markers, one per delivered location, framed by showAllPins along with the taxis.
     */
    private List<Marker> mMarkersPicUps = new ArrayList<>();
    private Location mMyLocation;
    private TextView mTvDistance;
    private TextView mTvTime;
    /**
     * One dialog reused for every message; see showDialog.
     */
    private AlertDialog mDialog;
    private boolean isCarsDisplayed = false; // data set has been retrieved from the server
    private boolean isMyLocationAvailable = false; // my location has been received

    /**
     * Starts this activity from any context; no extras are passed.
     */
    public static void show(Context context) {
        final Intent intent = new Intent(context, TrackMyCarActivity.class);
        context.startActivity(intent);
    }

    /**
     * Writes a leading space, the distance rounded to one decimal in bold, then the upper-cased
     * miles label, with both sizes chosen from the digit count; 2.46 miles shows as 2.5.
     */
    private void setDistanceValue(double distance) {
        SpannableStringBuilder sp;
        String distanceText = String.valueOf(round(distance, 1));
        sp = new SpannableStringBuilder(" ");
        sp.appendWithSpans(distanceText, SpannableStringBuilder.BOLD_STYLE_SPAN, getSizeSF(distanceText));
        sp.appendWithSpans(getResources().getString(R.string.miles).toUpperCase(), getSizeSU(distanceText));
        mTvDistance.setText(sp);
    }

    /**
     * Size in dip for the unit text, shrinking with the digit count and ignoring the dot: "2.5"
     * has 2 digits and gets 15, "12.5" gets 13, "123.4" gets 12.
     */
    private AbsoluteSizeSpan getSizeSU(String numberText) {
        int size = 15;
        String numberOnly = numberText.replace(".", "");
        if (numberOnly.length() == 3) {
            size = 13;
        } else if (numberOnly.length() > 3) {
            size = 12;
        }

        return new AbsoluteSizeSpan(size, true);
    }

    /**
     * Same digit-count rule for the number itself: 28 for up to two digits, 23 for three, 19 for
     * four or more.
     */
    private AbsoluteSizeSpan getSizeSF(String numberText) {
        int size = 28;
        String numberOnly = numberText.replace(".", "");
        if (numberOnly.length() == 3) {
            size = 23;
        } else if (numberOnly.length() > 3) {
            size = 19;
        }

        return new AbsoluteSizeSpan(size, true);
    }

    /**
     * Rounds the minutes to a whole number and pads single digits with a zero: 7.6 becomes "08", 0
     * becomes "00", 12.0 stays "12".
     */
    private void setDueValue(double due) {
        int value = (int) round(due, 0);
        String dueText = value > 9 ? "" + value : "0" + value;
        SpannableStringBuilder sp = new SpannableStringBuilder(" ");
        sp.appendWithSpans(dueText, SpannableStringBuilder.BOLD_STYLE_SPAN, getSizeSF(dueText));
        sp.appendWithSpans(getResources().getString(R.string.min).toUpperCase(), getSizeSU(dueText));

        mTvTime.setText(sp);
    }

    /**
     * Rounds half up through a BigDecimal built from the double's exact binary value: round(0.25,
     * 1) gives 0.3 and round(7.5, 0) gives 8.0. Negative places are rejected.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before any content is set, as window features must be; it enables the spinner
        // toggled by startAnimation and stopAnimation.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_wheres_my_car);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        content = findViewById(R.id.content);
        applicationContext = this.getApplicationContext();
        Toolbar toolbar = findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        setSupportProgressBarIndeterminateVisibility(false);
        mTvDistance = findViewById(R.id.distance);
        mTvTime = findViewById(R.id.time);
        // Set before the map can be ready; initMap places the hidden taxi marker and the first
        // camera view here.
        DEFAULT_POSITION = new LatLng(Double.parseDouble(getString(R.string.latitude)), Double.parseDouble(getString(R.string.longitude)));
        final ActionBar bar = getSupportActionBar();
        DrawerHelper navigationHelper = new DrawerHelper(this, bar, toolbar);
        navigationHelper.setTitleWithIcon(R.string.nav_track_my_car);
        // No taxi markers exist yet, so this only hides the labels and shows dashes.
        resetTaxiLocation();
        // The spinner stays on until onLoadFinished handles a result with the map ready.
        startAnimation();
        // Starts loading bookings right away; a result that arrives before the map is ignored by
        // onLoadFinished and handed over again through the initLoader call in onMapReady.
        getSupportLoaderManager().initLoader(0, null, this);
        // Logged on each creation with no active bookings; the loader still runs and
        // onLoadFinished then shows the no-bookings dialog.
        if (AmberDataHelper.getActiveBookingAmount() == 0) {
            Analytics.logEvent("VIEWING_MAP_NO_ACTIVE_BOOKINGS");
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later with the map; until then mMap is null.
        mapFragment.getMapAsync(this);
    }

    /**
     * Shows the spinner and replaces the current loader, so onCreateLoader builds a fresh
     * TaxiLocationLoader with an empty list and onStartLoading forces a new fetch.
     */
    public void refreshScreen() {
        startAnimation();
        getSupportLoaderManager().restartLoader(0, null, this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh icon tinted with the navigation bar color.
        Drawable d = UiUtils.getTintedDrawable(TrackMyCarActivity.this, getResources(), R.drawable.new_ic_action_refresh, R.color.navbar_icons);
        // The refresh item reuses android.R.id.content as its id; onOptionsItemSelected matches on
        // that same id.
        menu.add(Menu.NONE, android.R.id.content, 0, R.string.mn_refresh).setIcon(d)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.content:
                refreshScreen();
                return true;
            // Home goes to HomeActivity and closes this screen.
            case android.R.id.home:
                HomeActivity.show(this);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // onStart runs before onResume and builds the client, so it is set here.
            mGoogleApiClient.connect();
        } catch (SecurityException ex) {
            // On a SecurityException the user is asked for fine location through DexterWrapper,
            // and the client connects again once it is granted.
            Toast.makeText(this, getString(R.string.locaton_permission_needed), Toast.LENGTH_LONG)
                    .show();
            AmberLog.e(LOG_CAT, "onStart", ex);
            DexterWrapper.checkSinglePermission(this, DangerousPermission.ACCESS_FINE_LOCATION, new DexterCallback() {
                @Override
                public void onPermissionSuccess() {
                    mGoogleApiClient.connect();
                }

                @Override
                public void onPermissionDenied() {
                    Toast.makeText(applicationContext, getString(R.string.locaton_permission_needed), Toast.LENGTH_LONG)
                            .show();
                }
            });
        }

        // The refresh loop only starts with at least one active booking; onPause and onStop remove
        // it again.
        if (AmberDataHelper.getActiveBookingAmount() > 0) {
            // Posted rather than run directly, so the first refresh happens on a later main-loop
            // turn and then every REFRESH_TIME.
            mHandler.post(mTimerRefresh);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new client is built on every start; onStop and onPause disconnect the earlier one.
        buildGoogleApiClient();

        try {
            // Same permission handling as onResume, with fixed English messages.
            mGoogleApiClient.connect();
        } catch (SecurityException ex) {
            Toast.makeText(this, "Enable Location Permission for this feature to work", Toast.LENGTH_LONG)
                    .show();
            AmberLog.e(LOG_CAT, "onStart", ex);
            DexterWrapper.checkSinglePermission(this, DangerousPermission.ACCESS_FINE_LOCATION, new DexterCallback() {
                @Override
                public void onPermissionSuccess() {
                    mGoogleApiClient.connect();
                }

                @Override
                public void onPermissionDenied() {
                    Toast.makeText(applicationContext, "Enable Location Permission for this feaature to work", Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stops the refresh loop so no loader restart runs while the screen is hidden.
        mHandler.removeCallbacks(mTimerRefresh);

        // Disconnects only when connected, since onPause may already have done so.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disconnects on every pause, so the client connects again in onResume; the refresh loop
        // stops with it.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mHandler.removeCallbacks(mTimerRefresh);
        }
    }

    public void callDriver(View v) {
        new CallHelper(this).callDriver();
    }

    /*
    DATA RETRIEVING FROM LOADER METHODS
     */

    @Override
    public Loader<List<DescriptionLocation>> onCreateLoader(int id, Bundle args) {
        // A new loader with an empty list each time; used by the first initLoader and by every
        // restartLoader.
        return new TaxiLocationLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<DescriptionLocation>> loader, List<DescriptionLocation> newlocations) {
        // Fails fast on a null list.
        Preconditions.checkNotNull(newlocations, "newlocations");
        Log.d(LOG_CAT, "onLoadFinished");
        // A result held from before a recreation can come before the map; onMapReady asks for it
        // again.
        if (mMap == null) {
            return;
        }
        // From here on the result is handled, so the spinner stops even when a dialog follows.
        stopAnimation();
        mMarkersTaxi.clear();
        mMarkersPicUps.clear();
        // Clears every marker, including the hidden default taxi marker from initMap, so both
        // lists are emptied to match.
        mMap.clear();
        TaxiLocationLoader taxiLoader = ((TaxiLocationLoader) loader);
        // The loader keeps only the last exception from its run, and any exception wins over
        // received locations: the map stays empty and only a dialog shows.
        boolean isException = taxiLoader.getException() != null;
        // Matched by exact class, so subclasses of ConnectException or EOFException fall into the
        // general error dialog.
        boolean isConnectionTimeOutException = isException && (taxiLoader.getException().getClass().equals(ConnectException.class) || taxiLoader.getException().getClass().equals(EOFException.class));

        if (isConnectionTimeOutException) {
            showDialog(getString(R.string.connection_problem_title), getString(R.string.connection_problem_message));
            return;
        } else if (isException) {
            showDialog(getString(R.string.app_name), getString(R.string.msg_taxi_not_dispatched_yet));
            return;
        } else {
            if (newlocations.size() > 0) {
                for (DescriptionLocation loc : newlocations) {
                    setTaxiLocation(loc);
                    setPickUpLocation(loc);
                }
                // Distance and time use only the first location, even with several bookings.
                changeDistance(newlocations.get(0));
                // Frames all taxi and pickup markers together.
                showAllPins();
                isCarsDisplayed = true;
            } else {
                // An empty list with active bookings means no vehicle or pickup could be located
                // for any of them.
                if (AmberDataHelper.getActiveBookingAmount() > 0) {
                    isCarsDisplayed = true;
                    // Both empty branches set isCarsDisplayed, so the success event can still be
                    // logged once the user's location arrives.
                    resetTaxiLocation();
                    showDialog(getString(R.string.lb_waiting_for_dispatch), getString(R.string.msg_taxi_not_dispatched_yet));
                } else {
                    isCarsDisplayed = true;
                    resetTaxiLocation();
                    showDialog(getString(R.string.msg_no_active_bookings), getString(R.string.msg_incorrect_contact_office));
                }
            }
        }
        // Logs success only when both the data and the user's location are in; onLocationChanged
        // and onConnected check the same pair for the other order of arrival.
        if (isMyLocationAvailable && isCarsDisplayed) {
            Analytics.logEvent("VIEWING_MAP_SUCCESS");
        }
    }

    @Override
    public void onLoaderReset(Loader<List<DescriptionLocation>> loader) {
    }

    /**
     * LatLngBounds.Builder.build throws when nothing was included; this is reached only after at
     * least one taxi and one pickup marker were added.
     */
    private void showAllPins() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker c : mMarkersTaxi) {
            builder.include(c.getPosition());
        }
        for (Marker c : mMarkersPicUps) {
            builder.include(c.getPosition());
        }

        //padding in pixels - how much we want to see around lowest/biggest LatLng
        int padding = getResources().getDimensionPixelSize(R.dimen.map_span_padding);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        mMap.animateCamera(cu);

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix from the update stream replaces the stored location; the success check runs on
        // the first fix only.
        mMyLocation = location;
        if (!isMyLocationAvailable) {
            isMyLocationAvailable = true;
            if (isCarsDisplayed) {
                Analytics.logEvent("VIEWING_MAP_SUCCESS");
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Needs fine or coarse location; without either, neither updates nor the last known
        // position are asked for.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates come every 5 seconds at high accuracy through onLocationChanged, via the client
        // API, while the last location comes from the fused client.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, MY_LOCATION_REQUEST, this);
        // The listener is scoped to this activity, so it is dropped when the activity stops.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // A null last location means none is known yet; it is logged as an error, though
                // later updates may still arrive.
                if (location != null) {
                    mMyLocation = location;
                    // Centers the map on the user at DEFAULT_ZOOM; animateMapToPosition skips this
                    // if the map is not ready.
                    animateMapToPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                    isMyLocationAvailable = true;
                    if (isCarsDisplayed) {
                        Analytics.logEvent("VIEWING_MAP_SUCCESS");
                    }
                } else {
                    Analytics.logEvent("VIEWING_MAP_ERROR");

                }
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Analytics.logEvent("VIEWING_MAP_ERROR");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects; onConnected then requests updates again.
        mGoogleApiClient.connect();
    }

    /**
     * Registers this activity for connection results; connect is called by the lifecycle methods.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * Adds a visible taxi marker titled for the booking and records it for framing and hiding.
     */
    private void setTaxiLocation(DescriptionLocation description) {
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(description.vehicleLocation)
                .visible(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi)));
        marker.setVisible(true);
        marker.setTitle(description.vehicleTitle);
        mMarkersTaxi.add(marker);
    }

    /**
     * Adds a red pin at the pickup point, titled with address and postcode.
     */
    private void setPickUpLocation(DescriptionLocation description) {
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(description.pickUpLocation)
                .visible(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_red_pin)));
        marker.setVisible(true);
        marker.setTitle(description.pickUpTitle);
        mMarkersPicUps.add(marker);
    }


    /**
     * Straight-line distance between pickup and taxi, converted to miles; above 500 miles shows
     * dashes instead. For example 2414 meters gives about 1.5 miles and 3 minutes, shown as "03".
     */
    private void changeDistance(DescriptionLocation description) {
        // The provider name is only a label; these Locations carry coordinates for distanceTo.
        Location taxiLocationReverseGeocoded = new Location("reverseGeocoded");
        taxiLocationReverseGeocoded.setLatitude(description.vehicleLocation.latitude);
        taxiLocationReverseGeocoded.setLongitude(description.vehicleLocation.longitude);

        Location pickUpLocationReverseGeocoded = new Location("reverseGeocoded");
        pickUpLocationReverseGeocoded.setLatitude(description.pickUpLocation.latitude);
        pickUpLocationReverseGeocoded.setLongitude(description.pickUpLocation.longitude);

        double miles = metersToMiles(pickUpLocationReverseGeocoded.distanceTo(taxiLocationReverseGeocoded));
        if (miles > 500) {
            resetDistanceAndTime();
        } else {
            setDistanceAndTime(miles);
        }
    }

    /**
     * Hides taxi markers instead of removing them, then blanks the labels.
     */
    private void resetTaxiLocation() {
        for (final Marker marker : mMarkersTaxi) {
            marker.setVisible(false);
        }
        resetDistanceAndTime();
    }

    private void resetDistanceAndTime() {
        // Hides the two labels and shows a dash in each value.
        showLabels(false);
        mTvDistance.setText("-");
        mTvTime.setText("-");
    }

    /**
     * Labels are made visible before the values are written.
     */
    private void setDistanceAndTime(double miles) {
        double dueMinutes = convertMilesToTime(miles);
        showLabels(true);
        setDistanceValue(miles);
        setDueValue(dueMinutes);
    }

    /**
     * Toggles the two fixed labels; GONE also frees their space in the layout.
     */
    private void showLabels(boolean visible) {
        if (visible) {
            findViewById(R.id.anc_lbl1).setVisibility(View.VISIBLE);
            findViewById(R.id.anc_lbl2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.anc_lbl1).setVisibility(View.GONE);
            findViewById(R.id.anc_lbl2).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the dialog once and reuses it; while it is showing, a new title and message are
     * dropped rather than queued.
     */
    private void showDialog(final String title, final String message) {
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title).setMessage(message).setCancelable(true);
            // The OK button only closes the dialog.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            mDialog = builder.create();
        }

        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.setTitle(title);
            mDialog.setMessage(message);
            mDialog.show();
        }
    }


    private void startAnimation() {
        // The top of the window progress range, shown alongside the spinner.
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    private void stopAnimation() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Jumps to the position, then animates the zoom to DEFAULT_ZOOM; ignored before the map is
     * ready.
     */
    private void animateMapToPosition(LatLng pos) {
        if (mMap == null) {
            return;
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
    }

    /**
     * Without fine or coarse permission this returns early, so the my-location layer, the default
     * marker and the camera move are all skipped.
     */
    private void initMap() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // A hidden taxi marker at the default position; onLoadFinished removes it when it clears
        // the map.
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(DEFAULT_POSITION)
                .visible(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi)));
        mMarkersTaxi.add(marker);
        animateMapToPosition(DEFAULT_POSITION);
    }

    @Override
    public void onBackPressed() {
        // Goes to HomeActivity after the normal back handling and finishes this one.
        super.onBackPressed();
        HomeActivity.show(this);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        initMap();
        // Asks for the loader again now that markers can be drawn; an existing loader with a
        // result hands it to onLoadFinished again, otherwise its pending result arrives later.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void checkPermissions() {
        // Checks the location permission group through the base class helper, passing the root
        // content view.
        _checkAllPermissions(this, content, DangerousPermissionGroup.LOCATION);
    }

    @Override
    public void onPermissionDenied(String permissionGroupName) {
        // Only a refused location group closes the screen, after a toast naming the group; other
        // groups are ignored here.
        if (permissionGroupName.contains("LOCATION")) {
            Toast.makeText(this, String.format(getString(R.string.permission_missing_toast_msg), permissionGroupName), Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * Calculates the time after converting to miles
     *
     * @param miles distance in miles
     * @return time in minutes
     */
    private static double convertMilesToTime(double miles) {
        // Short hops get fixed minutes: under 0.1 miles 0, up to 0.3 miles 2, up to 0.7 miles 4,
        // up to 1.2 miles 6; beyond that miles divided by TAXI_MINUTES_PER_MILE, so 3 miles gives
        // 6.
        if (miles < 0.1) {
            return 0;
        } else if (miles <= 0.3) {
            return 2;
        } else if (miles <= 0.7) {
            return 4;
        } else if (miles <= 1.2) {
            return 6;
        } else {
            return miles / TAXI_MINUTES_PER_MILE;
        }
    }

    /**
     * convert from meters to miles
     *
     * @param meters distance in meters
     * @return distance in miles
     */
    private static double metersToMiles(double meters) {
        return meters * METERS_TO_MILES;
    }


    /**
     * Restarts the loader, then schedules itself again after REFRESH_TIME, so the loop runs until
     * removeCallbacks in onPause or onStop.
     */
    private Runnable mTimerRefresh = new Runnable() {
        @Override
        public void run() {
            refreshScreen();
            mHandler.postDelayed(this, REFRESH_TIME);
        }
    };

    /**
     * Static, so it keeps no hidden reference to the activity; the activity is passed only as the
     * base loader's context.
     */
    private static class TaxiLocationLoader extends AsyncTaskLoader<List<DescriptionLocation>> {
        /**
         * Cached result: delivered again by onStartLoading when non-empty, and nulled by onReset.
         */
        private List<DescriptionLocation> mlocations;
        /**
         * Last error seen in the latest background run; reset at its start and read by
         * onLoadFinished.
         */
        private Throwable mException;
        /**
         * Endpoint path that produced mException.
         */
        private String mUrlOfException;

        public TaxiLocationLoader(TrackMyCarActivity context) {
            super(context);
            mlocations = new ArrayList<>();
        }

        public Throwable getException() {
            return mException;
        }

        public String getExceptionUrl() {
            return mUrlOfException;
        }

        @Override
        public List<DescriptionLocation> loadInBackground() {
            Log.d(LOG_CAT, "background");
            // Cleared each run so an error from an earlier run does not linger.
            mException = null;
            mUrlOfException = null;
            // Cursor of active bookings; closed in finally whether or not the loop throws.
            final Cursor bookings = AmberDataHelper.getActiveBookings();
            try {
                // Columns are looked up by name once, before the loop.
                int colLat = bookings.getColumnIndex("pickupLatitude");
                int colLon = bookings.getColumnIndex("pickupLongitude");
                int colBookId = bookings.getColumnIndex("bookPickupId");
                int colTeleAtlasId = bookings.getColumnIndex("teleAtlasId");
                int colTaxiComp = bookings.getColumnIndex("bookPostCodeTaxiCompanyId");
                int colRef = bookings.getColumnIndex("reference");
                int colAddress = bookings.getColumnIndex("address");
                int colPostCode = bookings.getColumnIndex("postCode");
                String reference;
                DescriptionLocation descriptionLocation;
                // An empty cursor skips the loop and returns the list as it stands.
                if (bookings.moveToFirst()) {
                    do {
                        descriptionLocation = new DescriptionLocation();
                        Double latVehicle;
                        Double lonVehicle;
                        // Check for the Taxi coordinate
                        reference = bookings.getString(colRef);
                        try {
                            // Vehicle lookup by booking reference, taxi company id and device
                            // uuid.
                            HashMap<String, String> params = prepareParamsForVehicleRequest(reference);
                            JSONObject response = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/locatevehicle", params);
                            if (APIURL.isResponseSuccessful(response)) {
                                String latitude = response.optString("latitude");
                                String longitude = response.optString("longitude");
                                // Vehicle coordinates come back as integer strings: "187200000"
                                // divided by 3600000.0 gives 52.0. A non-integer string throws and
                                // is caught below as an error for this booking.
                                latVehicle = Integer.parseInt(latitude) / MOBITEXI_LAT_LNG_TRANSFORM;
                                lonVehicle = Integer.parseInt(longitude) / MOBITEXI_LAT_LNG_TRANSFORM;
                                descriptionLocation.vehicleLocation = new LatLng(latVehicle, lonVehicle);
                                descriptionLocation.vehicleTitle = String.format(getContext().getString(R.string.msg_yout_taxi_ref_title), bookings.getString(colRef));
                            } else {
                                // no vehicle located for this booking, skip it
                                continue;
                            }
                        } catch (Exception ex) {
                            // A failure on one booking is recorded and the loop moves on;
                            // onLoadFinished later shows an error dialog for the whole result.
                            mException = ex;
                            mUrlOfException = "private/mobileapp/locatevehicle";
                            continue;
                        }


                        // A bookPickupId of "0" takes the locally stored pickup coordinates; any
                        // other value asks the server.
                        boolean hasPickupId = !bookings.getString(colBookId).equals("0");

                        if (hasPickupId) { // Pickup != 0
                            // Retrieve the TeleAtlasId and BookPickupPostCodeTaxiCompanyId
                            try {
                                // The pickup lookup sends the booking's pickup id, teleAtlasId and
                                // company id, plus the device uuid.
                                HashMap<String, String> params = prepareParamsForPickupCoordinatesRequest(bookings.getLong(colBookId), bookings.getLong(colTeleAtlasId), bookings.getLong(colTaxiComp));
                                JSONObject response = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/pickupcoordinates", params);
                                if (APIURL.isResponseSuccessful(response)) {
                                    Double latPickUp, lonPickUp;
                                    // A non-empty latitude is scaled like the vehicle coordinates
                                    // but parsed as a double; otherwise easting and northing are
                                    // converted with OSRef.toLatLng.
                                    if (!response.isNull("latitude") && !TextUtils.isEmpty(response.optString("latitude"))) {
                                        String latitude = response.optString("latitude");
                                        String longitude = response.optString("longitude");
                                        latPickUp = Double.parseDouble(latitude) / MOBITEXI_LAT_LNG_TRANSFORM;
                                        lonPickUp = Double.parseDouble(longitude) / MOBITEXI_LAT_LNG_TRANSFORM;
                                    } else {
                                        OSRef osRef = new OSRef(response.getDouble("easting"), response.getDouble("northing"));
                                        uk.me.jstott.jcoord.LatLng latLng = osRef.toLatLng();
                                        latPickUp = latLng.getLat();
                                        lonPickUp = latLng.getLng();
                                    }

                                    descriptionLocation.pickUpLocation = new LatLng(latPickUp, lonPickUp);
                                    descriptionLocation.pickUpTitle = bookings.getString(colAddress) + ", " + bookings.getString(colPostCode);
                                } else {
                                    // Without pickup coordinates the booking is left out and
                                    // logged as not dispatched.
                                    Analytics.logEvent("VIEWING_MAP_NOT_DISPATCHED");
                                    continue;
                                }
                            } catch (Exception ex) {
                                mUrlOfException = "private/mobileapp/pickupcoordinates";
                                mException = ex;
                                ex.printStackTrace();
                                continue;
                            }
                        } else {
                            // Stored coordinates are plain degree strings, used without scaling; a
                            // parse failure here reaches the outer catch and ends the whole run.
                            descriptionLocation.pickUpLocation = new LatLng(Double.parseDouble(bookings.getString(colLat)), Double.parseDouble(bookings.getString(colLon)));
                            descriptionLocation.pickUpTitle = bookings.getString(colAddress) + ", " + bookings.getString(colPostCode);
                        }
                        // Reached only when both the vehicle and the pickup position were set.
                        mlocations.add(descriptionLocation);

                    } while (bookings.moveToNext());
                }

            } catch (Throwable t) {
                // Anything thrown outside the inner catches ends the loop; locations gathered so
                // far are still returned, but onLoadFinished shows only the error dialog.
                mException = t;
                Analytics.logEvent("VIEWING_MAP_ERROR");
                t.printStackTrace();
                Log.e(LOG_CAT, "Not received server data", t);
            } finally {
                bookings.close();
            }
            return mlocations;
        }

        /**
         * Common pickup parameters from LocationDetails plus the device uuid.
         */
        private HashMap<String, String> prepareParamsForPickupCoordinatesRequest(long bookingPickupId, long teleAtlasId, long bookPostCodeTaxiCompanyId) {
            HashMap<String, String> params = LocationDetails.prepareCommonParams(bookingPickupId, teleAtlasId, bookPostCodeTaxiCompanyId);
            params.put("uuid", AmberApp.getSettings().obtainUuid());
            return params;
        }

        /**
         * Booking reference and configured taxi company id, with the same device uuid as the
         * pickup request.
         */
        private HashMap<String, String> prepareParamsForVehicleRequest(String bookingRef) {
            HashMap<String, String> params = new HashMap<>();
            params.put("reference", bookingRef);
            params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            params.put("uuid", AmberApp.getSettings().obtainUuid());
            return params;
        }

        /**
         * Drops results after reset and ignores them while stopped; a started loader caches the
         * list and hands it to the base class, which reaches onLoadFinished.
         */
        @Override
        public void deliverResult(List<DescriptionLocation> locations) {
            if (isReset()) {
                return;
            }

            if (isStarted()) {
                mlocations = locations;
                super.deliverResult(mlocations);
            }

        }

        /**
         * A cached non-empty list is delivered at once; a fetch is forced when content changed or
         * nothing is cached, so an empty result is fetched again on the next start.
         */
        @Override
        protected void onStartLoading() {
            Log.d(LOG_CAT, "onStart");
            if ((mlocations != null && !mlocations.isEmpty())) {
                deliverResult(mlocations);
            }
            if (takeContentChanged() || mlocations == null || mlocations.isEmpty()) {
                forceLoad();
            }
        }

        /**
         * Cancels any background run in progress when the loader stops.
         */
        @Override
        protected void onStopLoading() {
            Log.d(LOG_CAT, "onStop");
            cancelLoad();
        }

        /**
         * Stops loading and drops the cache.
         */
        @Override
        protected void onReset() {
            onStopLoading();
            mlocations = null;
        }
    }
}
