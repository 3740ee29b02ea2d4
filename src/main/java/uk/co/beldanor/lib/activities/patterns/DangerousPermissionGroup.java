/*
 * Named sets of DangerousPermission values, each read by AmberActivity._checkAllPermissions.
 */
package uk.co.beldanor.lib.activities.patterns;

/**
 * Permissions asked for together. The name() is what onPermissionDenied receives.
 */
public enum DangerousPermissionGroup {
    ALL(DangerousPermission.ACCESS_FINE_LOCATION, DangerousPermission.ACCESS_COARSE_LOCATION),
    /**
     * Holds the same two permissions as ALL; only the name passed to onPermissionDenied differs.
     */
    LOCATION(DangerousPermission.ACCESS_FINE_LOCATION, DangerousPermission.ACCESS_COARSE_LOCATION);

    private final DangerousPermission[] mPermissions;

    DangerousPermissionGroup(DangerousPermission... permissions) {
        mPermissions = permissions;
    }

    public DangerousPermission[] getPermissions() {
        return mPermissions;
    }
}
