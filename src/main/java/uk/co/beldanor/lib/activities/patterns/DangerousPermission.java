package uk.co.beldanor.lib.activities.patterns;

import android.Manifest;

/**
 * Runtime (dangerous) permissions the app asks for, each with its Manifest name.
 */
public enum DangerousPermission {
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION);

    private final String mPermission;

    DangerousPermission(String permission) {
        mPermission = permission;
    }

    public String getPermission() {
        return mPermission;
    }
}
