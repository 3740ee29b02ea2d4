// Stand-in for Google Cloud Messaging (not servable here): register gives a new random id, unregister forgets it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final SecureRandom random = new SecureRandom();
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    /** Blocking in the real service, so called off the main thread. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IllegalArgumentException("No senderIds");
        registrationId = String.format(Locale.US, "APA91b%016x%016x", random.nextLong(), random.nextLong());
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }
}
