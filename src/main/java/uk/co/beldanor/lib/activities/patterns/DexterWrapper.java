/*
 * Static helper that requests one DangerousPermission through Dexter and turns Dexter's grant and
 * denial events into the matching DexterCallback method.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.app.Activity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public final class DexterWrapper {

    /**
     * The private constructor stops the class from being instantiated outside itself.
     */
    private DexterWrapper() { }

    /**
     * Asks for one permission (or confirms it is held) and reports the result to the callback.
     */
    public static void checkSinglePermission(Activity activity, DangerousPermission permission, final DexterCallback callback) {
        Dexter.withActivity(activity)
                .withPermission(permission.getPermission())
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        callback.onPermissionSuccess();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        callback.onPermissionDenied();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        // The request goes on without showing an explanation, so the callback only
                        // ever gets a grant or a denial.
                        token.continuePermissionRequest();
                    }
                }).check();
    }
}
