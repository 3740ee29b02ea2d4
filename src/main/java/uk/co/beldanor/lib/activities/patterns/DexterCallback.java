/*
 * Callback pair that DexterWrapper calls with the result of a single permission request.
 */
package uk.co.beldanor.lib.activities.patterns;

/**
 * Outcome of DexterWrapper.checkSinglePermission.
 */
public interface DexterCallback {

    void onPermissionSuccess();

    void onPermissionDenied();
}
