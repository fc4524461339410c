/*
 * Drives the About screen and the analytics error helper under Robolectric, then checks the events
 * recorded through FirebaseAnalytics in the order they were logged. Only events logged after a
 * starting count are compared, so events from earlier setup don't change the result.
 */
package com.ixvovex.kathasggs;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvovex.kathasggs.activity.AboutActivity;
import com.ixvovex.kathasggs.data.Superlytics;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void screensEventsAndErrorsReachFirebase() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Events recorded before this point are cut off by the subList below, so only the three
        // this test triggers are compared.
        int before = analytics.getEventNames().size();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.btn_delete_kathas).performClick();
        Superlytics.trackError(new IllegalStateException("disk full"), "About");

        List<String> names = analytics.getEventNames();
        assertEquals(Arrays.asList("About_Screen_Opened", "About_Delete_Kathas", "APP_ERROR"),
                names.subList(before, names.size()));
        // The error event is the third new one, at index before + 2, and its message parameter
        // carries the exception's message.
        assertEquals("disk full", analytics.getEventParams().get(before + 2).getString("message"));
    }
}
