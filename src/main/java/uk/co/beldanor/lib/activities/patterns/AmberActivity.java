/*
 * Base screen whose onResume calls the subclass's checkPermissions, which may pass a permission
 * group to _checkAllPermissions. That method collects the group's ungranted permissions, requests
 * them through Dexter at most once per instance and reports any refusal to onPermissionDenied.
 * bootstrapDrawer serves layouts that have a toolbar and a navigation drawer.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 * Base screen: checks its runtime permissions on every resume.
 */
public abstract class AmberActivity extends AppCompatActivity {

    /**
     * The permission request itself pauses and resumes the screen, so each screen asks only once.
     */
    private boolean mPermissionsAsked;

    @Override
    protected void onResume() {
        super.onResume();
        checkPermissions();
    }

    public abstract void checkPermissions();

    public abstract void onPermissionDenied(String permissionGroupName);

    /**
     * Asks for the group's permissions not yet granted; any refusal calls onPermissionDenied with
     * the group's name.
     */
    protected void _checkAllPermissions(Activity activity, @Nullable View rootView, final DangerousPermissionGroup group) {
        List<String> missing = new ArrayList<>();
        for (DangerousPermission permission : group.getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission.getPermission());
            }
        }
        // Returns quietly when everything is granted or this instance has already asked. The flag
        // is an instance field, so a recreated screen asks again.
        if (missing.isEmpty() || mPermissionsAsked) {
            return;
        }
        mPermissionsAsked = true;
        Dexter.withActivity(activity)
                .withPermissions(missing)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // A single refused permission reports the whole group, by its enum name.
                        if (!report.getDeniedPermissionResponses().isEmpty()) {
                            onPermissionDenied(group.name());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system dialog without showing any explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Installs the layout's Toolbar (R.id.actionBar) as the action bar and sets up the drawer.
     */
    protected DrawerHelper bootstrapDrawer() {
        Toolbar toolbar = findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is read after setSupportActionBar, so it returns the action bar
        // built from this toolbar.
        return new DrawerHelper(this, getSupportActionBar(), toolbar);
    }
}
