/*
 * Opens the about screen from the kathas list with a user signed in and one track on disk, then
 * checks each element. These are the version label, the space label before and after deleting
 * kathas, the sign-out button before and after use, the donate intent and closing. Creating the
 * account signs that user in, so the sign-out button starts enabled.
 */
package com.ixvovex.kathasggs;

import static com.ixvovex.kathasggs.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.ixvovex.android.snauthlib.Utils;
import com.ixvovex.kathasggs.activity.AboutActivity;
import com.ixvovex.kathasggs.activity.KathasActivity;
import com.ixvovex.kathasggs.data.Config;
import com.ixvovex.kathasggs.data.FileManager;
import com.ixvovex.kathasggs.data.Session;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutFromTheList() throws Exception {
        Application app = TestSupport.freshApp();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("about.reader@example.com", "secret1");
        FileManager.createShowDirIfNonExistent();
        File track = FileManager.getTrackFile("track.mp3");
        // 3 × 512 × 1024 = 1,572,864 bytes, exactly 1.5 × 1,048,576, which the space label shows
        // as 1.5 MB.
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[3 * 512 * 1024]);
        }
        // A popup already loaded, so the list does not go to the network.
        Session.mWebView = new WebView(app);
        KathasActivity list = Robolectric.buildActivity(KathasActivity.class).setup().get();
        list.findViewById(R.id.btn_about).performClick();
        // The list's about button must have started AboutActivity, and that intent is used to
        // build the screen.
        Intent open = TestSupport.nextStarted(AboutActivity.class);

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();
        assertEquals("Version 1.0", text(about, R.id.tv_about_version));
        assertEquals("1.5 MB used", text(about, R.id.tv_about_space));
        about.findViewById(R.id.btn_delete_kathas).performClick();
        assertFalse(track.exists());
        assertEquals("0 MB used", text(about, R.id.tv_about_space));

        View signOut = about.findViewById(R.id.btn_sign_out);
        assertTrue(signOut.isEnabled());
        signOut.performClick();
        assertFalse(Utils.isLoggedIn());
        assertFalse(signOut.isEnabled());

        // Donating must start a plain VIEW intent for the donation link.
        about.findViewById(R.id.btn_donate).performClick();
        Intent donate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals(Config.URL_DONATE, donate.getDataString());
        about.findViewById(R.id.btn_about_close).performClick();
        assertTrue(about.isFinishing());
    }
}
