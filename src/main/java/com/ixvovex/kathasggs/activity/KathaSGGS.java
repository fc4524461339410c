package com.ixvovex.kathasggs.activity;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.pushwoosh.Pushwoosh;
import com.ixvovex.android.snauthlib.AnalyticsManager;
import com.ixvovex.android.snauthlib.Utils;
import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.data.FirebaseAnalyticsProvider;
import com.ixvovex.kathasggs.data.Superlytics;
import com.ixvovex.kathasggs.data.SuperlyticsProvider;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Application entry point; every SDK it sets up here is ready before any activity is created.
 */
public class KathaSGGS extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Initialize FirebaseApp. Only needed if firebase modules will be used.
        FirebaseApp.initializeApp(this);

        // Create a Superlytics provider
        FirebaseAnalyticsProvider googleProvider = new FirebaseAnalyticsProvider();
        // Initialize it with an empty tracking code
        googleProvider.init(getApplicationContext(), "");

        // Add needed providers to a list.
        ArrayList<SuperlyticsProvider> providers = new ArrayList<>();
        providers.add(googleProvider);

        // Call setup() with the provider to enable analytics events
        Superlytics.setup(providers);

        // Create the AnalyticsManager singleton.
        AnalyticsManager.createInstance(this);
        // createInstance is called twice in a row with the same context; the second call repeats
        // the first.
        AnalyticsManager.createInstance(this);

        // Set the identifier of your application
        Utils.appIdentifier = getString(R.string.auth_lib_identifier);
        // Set OAuth2 Web Client ID ( Web application) value of your google-services.json
        Utils.defaultWebClientId = getString(R.string.default_web_client_id);

        // Register for push notifications.
        Pushwoosh.getInstance().registerForPushNotifications(result -> {
            // The device identifiers are stored only on a successful registration, so on failure
            // they keep whatever value they had before.
            if (result.isSuccess()) {
                // Utils are ready to store these variables so we can send them with events to the analytics server.
                Utils.pushwooshHWID = Pushwoosh.getInstance().getHwid();
                Utils.pushwooshDeviceToken = Pushwoosh.getInstance().getPushToken();

                // The logged-in event is sent only after registration succeeds, so it can carry
                // the identifiers set just above.
                if (Utils.isLoggedIn()) {
                    AnalyticsManager.eventAuth("auth_user_logged_in_on_startup");
                }
            }
        });
    }
}
