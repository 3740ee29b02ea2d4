/*
 * Full-screen error message started through show(), whose three extras set the text, whether the
 * generic title is hidden and where closing leads. The close button and the back key both go
 * through close(), so leaving always follows the same rule.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;

/**
 * Shows an error message until the user closes it.
 */
public class ErrorActivity extends AmberActivity {

    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_BACK_TO_CALLER = "backToCaller";
    private static final String EXTRA_FROM_SERVER = "fromServer";

    /**
     * @param backToCaller closing returns to the caller when true, to the home screen otherwise
     * @param fromServer   the message is the server's own text, shown without the generic title
     */
    public static void show(Activity activity, String message, boolean backToCaller, boolean fromServer) {
        Intent intent = new Intent(activity, ErrorActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_BACK_TO_CALLER, backToCaller);
        intent.putExtra(EXTRA_FROM_SERVER, fromServer);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_error);
        ((TextView) findViewById(R.id.error_message)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        if (getIntent().getBooleanExtra(EXTRA_FROM_SERVER, false)) {
            findViewById(R.id.error_title).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // A missing extra counts as true, so only an explicit false sends the user home.
        // HomeActivity.show clears the activities above an existing home screen before this one
        // finishes.
        if (!getIntent().getBooleanExtra(EXTRA_BACK_TO_CALLER, true)) {
            HomeActivity.show(this);
        }
        finish();
    }

    /**
     * Empty, so resuming this screen never asks for permissions.
     */
    @Override
    public void checkPermissions() { }

    @Override
    public void onPermissionDenied(String permissionGroupName) { }
}
