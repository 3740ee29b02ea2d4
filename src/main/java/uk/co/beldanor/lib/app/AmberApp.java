package uk.co.beldanor.lib.app;

import android.app.Application;
import android.text.TextUtils;

import com.appsee.Appsee;

import io.realm.Realm;
import timber.log.Timber;

/**
 * The application: keeps the singleton and its Settings, and sets up Realm and logging.
 */
public class AmberApp extends Application {

    private static AmberApp sInstance;
    private Settings mSettings;

    public static AmberApp getInstance() {
        return sInstance;
    }

    public static Settings getSettings() {
        return sInstance.mSettings;
    }

    /**
     * Names the Appsee user by the stored phone number, or by the uuid before registration.
     */
    public static void checkAppseeUserId() {
        Settings settings = getSettings();
        String phone = settings.getPhoneNumber();
        Appsee.setUserId(TextUtils.isEmpty(phone) ? settings.obtainUuid() : phone);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mSettings = new Settings(this);
        Realm.init(this);
        // One tree per process, even when the application is created again (as in tests).
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }
}
