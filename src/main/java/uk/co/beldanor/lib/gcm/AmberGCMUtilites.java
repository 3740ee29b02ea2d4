/*
 * Shows push notifications and shares push-related state across the app. It hands out one private
 * SharedPreferences file and sends action-only broadcasts so that components registered for those
 * actions learn that a notification arrived or that registration finished. sendPushNotification
 * builds the notification and makes sure the channel exists on Android O and later. It then posts
 * the notification under one fixed id.
 */
package uk.co.beldanor.lib.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import uk.co.beldanor.lib.R;

public class AmberGCMUtilites {

    public static final String PN_EXTRA_MESSAGE = "push_notification_content";
    public static final String ACTION_NEW_NOTIFICATION = "uk.co.beldanor.lib.gcm.new_notification_received";
    public static final String ACTION_GCM_REGISTERED = "uk.co.beldanor.lib.gcm.registered_push_notification";

    /**
     * Every notification is posted with this same id, so each new push replaces the one still
     * showing instead of stacking.
     */
    private static final int NOTIFY_ID = 528;

    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String TAG = "GCM";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
    private static final boolean IS_DEMO_SERVER_AVAILABLE = false;

    public static final String PROPERTY_REG_ID = "regId";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Each call opens the same private preferences file by name, so every caller reads and writes
     * one shared store.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
    }


    /**
     * Sends an implicit broadcast that carries only the action string and no extras; receivers
     * must read any new data from elsewhere.
     */
    public static void notifyNotificationReceived(final Context context) {
        context.sendBroadcast(new Intent(ACTION_NEW_NOTIFICATION));
    }

    public static void notifyGCMRegistrationComplete(final Context context) {
        context.sendBroadcast(new Intent(ACTION_GCM_REGISTERED));
    }

    public static void unregister(final Context context, final String regId) {
    }


    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v(TAG, "Posting '" + body + "' to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Builds a dismiss-on-tap notification that shows the message expanded through BigTextStyle.
     * When intent is null, the notification has no tap action.
     */
    public static void sendPushNotification(@NonNull Context ctx, @NonNull String title, @NonNull String msg, @Nullable PendingIntent intent, boolean playSound) {

        Uri notificationSoundUri;
        // Turning the flag off does not silence the notification; it switches from the bundled raw
        // sound to the system default notification sound.
        if (playSound) {
            notificationSoundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification_sound);
        } else {
            notificationSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        }


        // The channel id comes from the same string resource that setupChannel uses; the two must
        // stay equal, or on Android O and later the notification is posted to a channel that was
        // never created.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx, ctx.getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.drawable.ic_small_notification_taxi)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setSound(notificationSoundUri)
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .setColorized(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ctx);

        // This must run before notify, because on Android O and later a notification whose channel
        // does not yet exist is not shown.
        setupChannel(ctx, notificationSoundUri);


        notificationManagerCompat.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Creates the default channel on Android O and later, with high importance, red lights,
     * vibration and the given sound; on older versions it does nothing, and the builder's priority
     * and sound apply instead.
     */
    private static void setupChannel(Context ctx, Uri notificationSoundUri) {
        // notification channels exist only from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = ctx.getString(R.string.default_notification_channel_id);
            String channelDescription = "Notifications regarding our products";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Default Channel", NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();


            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // Android fixes a channel's sound when the channel is first created, so re-creating it
            // later with another URI does not change it; on O and later the first call's playSound
            // choice therefore sticks.
            notificationChannel.setSound(notificationSoundUri, audioAttributes);
            notificationChannel.enableVibration(true);
            // getSystemService may return null, in which case no channel is created and the
            // notification can fail to appear on O and later.
            if (notificationManager != null) {

                notificationManager.createNotificationChannel(notificationChannel);

            }
        }
    }


    public static boolean register(Context context, String pushNotificationProjectId) {
        return false;
    }

}
