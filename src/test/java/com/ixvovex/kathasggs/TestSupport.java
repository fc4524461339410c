package com.ixvovex.kathasggs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.ixvovex.kathasggs.data.DataManager;
import com.ixvovex.kathasggs.data.FileManager;
import com.ixvovex.kathasggs.data.PlaybackManager;
import com.ixvovex.kathasggs.data.Session;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Track;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Shared set-up: the app's singletons outlive a test, so each test starts them afresh.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Forgets the previous test's singletons and session, signs out, mounts the external storage,
     * and loads the library from update2.json as Splash does.
     */
    public static Application freshApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{PlaybackManager.class, DataManager.class}) {
            // Uses reflection because the singletons offer no reset. The field must be named
            // instance and be static, or this throws.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Session keeps screen state in statics, which would otherwise carry over from the
        // previous test.
        Session.mWebView = null;
        Session.mTitle = null;
        Session.isShowing = false;
        Session.isPageLoaded = false;
        Session.isKathaScreen = false;
        FirebaseAuth.getInstance().signOut();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataManager dm = new DataManager(app);
        dm.deleteData();
        dm.applyUpdates();
        // The PlaybackManager made afresh after the reset is given the application as its context.
        PlaybackManager.getInstance().setContext(app);
        return app;
    }

    public static void grantStorage(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static Katha katha(int id) {
        return Realm.getInstance(RuntimeEnvironment.getApplication()).where(Katha.class).equalTo("id", id).findFirst();
    }

    /**
     * Writes the track's file where the app keeps downloads and tells the player how long it is.
     */
    public static File putOnDisk(Track track, int durationMs) throws Exception {
        // The folder must exist first, since FileOutputStream does not create parent directories.
        FileManager.createShowDirIfNonExistent();
        File file = FileManager.getTrackFile(Track.getFileName(track.getDownloadURL()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three arbitrary bytes. The duration the player reports comes from addMediaInfo
            // below, not from the content.
            out.write(new byte[]{1, 2, 3});
        }
        // The key must match the path the player is given. Robolectric's shadow player rejects a
        // data source with no media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /**
     * The next screen of that class that was started, passing over the others (such as the
     * sign-in or the permission request); null when there is none.
     */
    public static Intent nextStarted(Class<?> screen) {
        // Each call consumes one started intent, so intents passed over here are gone for later
        // calls.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Intents with no component are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, giving background threads time to finish.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds with a 50 ms sleep, about 10 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            // Idles first so that work posted to the main thread runs before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }
}
