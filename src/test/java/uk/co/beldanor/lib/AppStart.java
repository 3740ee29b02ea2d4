/*
 * Walks through at most five screens, starting from the launcher activity. For each screen it
 * builds and sets up the activity from the current intent. It then advances the main looper in 100
 * ms steps, up to 50 rounds, until the activity starts another one or finishes. The intent it
 * started becomes the next screen, and the walk ends when a screen starts nothing.
 */
package uk.co.beldanor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (see README): Robolectric hosts the app as Android would, with the booking
 * server stand-in running. It launches the manifest's launcher activity and follows each screen
 * that the app starts, printing which one shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher match; get(0) throws if the manifest declares no launcher
        // activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Intent intent = launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        for (int screens = 0; intent != null && screens < 5; screens++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity activity = controller.get();
            System.out.println("Screen shown: " + activity.getClass().getSimpleName()
                    + " (" + activity.getTitle() + ")");
            Intent next = null;
            for (int i = 0; i < 50 && next == null && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Real sleep gives background threads time to post their results to the main
                // looper before the next idle round.
                Thread.sleep(20);
                next = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            if (next == null) {
                // A last check catches a start that was posted during the final idle, or by a
                // screen that finished.
                next = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            intent = next;
        }
    }
}
