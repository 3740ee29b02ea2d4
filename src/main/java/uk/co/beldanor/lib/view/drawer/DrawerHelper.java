/*
 * Wires a screen's navigation drawer. The constructor looks up R.id.drawer_layout and
 * R.id.nav_view in the activity, so the activity must have set its content view first. It adds a
 * toggle only when a toolbar is passed, and it registers itself for item taps. Each tap closes the
 * drawer, then places a support call or starts the chosen screen. Home, track-my-car and promos
 * are skipped when the activity is already an instance of that screen.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.TipsActivity;
import uk.co.beldanor.lib.activities.promos.PromoActivity;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.utils.CallHelper;

/**
 * The navigation drawer (R.id.drawer_layout holding R.id.nav_view) of a screen: its toggle on the
 * toolbar and its items.
 */
public class DrawerHelper implements NavigationView.OnNavigationItemSelectedListener {

    private final AppCompatActivity mActivity;
    private final ActionBar mActionBar;
    private final Toolbar mToolbar;
    private final DrawerLayout mDrawerLayout;

    public DrawerHelper(AppCompatActivity activity, ActionBar actionBar, @Nullable Toolbar toolbar) {
        mActivity = activity;
        mActionBar = actionBar;
        mToolbar = toolbar;
        mDrawerLayout = activity.findViewById(R.id.drawer_layout);
        if (toolbar != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, mDrawerLayout, toolbar,
                    R.string.nav_drawer_open, R.string.nav_drawer_close);
            mDrawerLayout.addDrawerListener(toggle);
            // syncState makes the toggle icon match the drawer's state at construction.
            toggle.syncState();
        }
        ((NavigationView) activity.findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
    }

    public void setTitle(String title) {
        mActionBar.setTitle(title);
    }

    /**
     * The title beside the app icon.
     */
    public void setTitleWithIcon(@StringRes int title) {
        mActionBar.setTitle(title);
        // This needs the constructor to have been given a non-null toolbar.
        mToolbar.setLogo(R.mipmap.ic_launcher);
    }

    /**
     * Opens the item's screen, unless it is the current one, and closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes for every item, including one that matches the current screen and so
        // starts nothing.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == R.id.nav_call_us) {
            new CallHelper(mActivity).callSupport();
        } else if (id == R.id.nav_home && !(mActivity instanceof HomeActivity)) {
            HomeActivity.show(mActivity);
        } else if (id == R.id.nav_track_my_car && !(mActivity instanceof TrackMyCarActivity)) {
            TrackMyCarActivity.show(mActivity);
        } else if (id == R.id.nav_promos && !(mActivity instanceof PromoActivity)) {
            PromoActivity.show(mActivity);
        } else if (id == R.id.nav_tips) {
            mActivity.startActivity(new Intent(mActivity, TipsActivity.class));
        }
        // Returns true for every id, unknown ones included, so each tapped item is treated as
        // handled.
        return true;
    }
}
