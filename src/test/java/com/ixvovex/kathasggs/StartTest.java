/*
 * Launches the app under Robolectric and checks that the launcher screen reloads the katha
 * library, dropping a katha stored earlier, and then opens the katha list. A second test checks
 * that after decode gives null for a bad entry, deleting and reapplying the updates still yields
 * three kathas. Both tests call TestSupport.freshApp first, so the library is already loaded when
 * they begin.
 */
package com.ixvovex.kathasggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ixvovex.android.snauthlib.Utils;
import com.ixvovex.kathasggs.activity.KathasActivity;
import com.ixvovex.kathasggs.activity.Splash;
import com.ixvovex.kathasggs.data.DataManager;
import com.ixvovex.kathasggs.data.Library;
import com.ixvovex.kathasggs.model.Katha;
import com.pushwoosh.Pushwoosh;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReloadsTheLibraryAndOpensTheList() throws Exception {
        Application app = TestSupport.freshApp();
        // The application set the auth library's ids and registered for pushes.
        assertEquals(app.getString(R.string.auth_lib_identifier), Utils.appIdentifier);
        assertEquals(Pushwoosh.getInstance().getHwid(), Utils.pushwooshHWID);

        // A katha left from an earlier start is wiped.
        Realm realm = Realm.getInstance(app);
        // Realm accepts changes only inside a transaction. Id 99 lies outside the ids 1 to 3 that
        // the reload should leave.
        realm.beginTransaction();
        realm.createObject(Katha.class).setId(99);
        realm.commitTransaction();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a lambda captures
        // only effectively final locals. idleUntil runs the main looper until Splash has started
        // its next screen.
        TestSupport.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(KathasActivity.class.getName(), next[0].getComponent().getClassName());

        List<Integer> ids = new ArrayList<>();
        for (Katha k : new DataManager(app).getAllKathas()) {
            ids.add(k.getId());
            // get(0) throws when a katha has no playlist, so this also requires at least one
            // playlist each.
            assertFalse(k.getPlaylists().get(0).getTracks().isEmpty());
        }
        // Comparing the string form checks the ids and their order together.
        assertEquals("by weight, the old one gone", "[1, 2, 3]", ids.toString());
    }

    @Test
    public void aBadEntryLeavesTheLibraryWritable() throws Exception {
        Application app = TestSupport.freshApp();
        // A Realm is opened here only to build the Library. An array holding just 7 is an entry
        // for which decode gives null.
        assertNull(new Library(app, Realm.getInstance(app)).decode(new JSONArray("[7]")));
        DataManager dm = new DataManager(app);
        dm.deleteData();
        dm.applyUpdates();
        assertEquals(3, dm.getAllKathas().size());
    }
}
