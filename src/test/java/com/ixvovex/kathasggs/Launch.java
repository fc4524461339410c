/*
 * Reads the launch intent from the package manager, builds that activity, and polls up to 100
 * times at 100 ms for the next activity it starts. It then builds that activity from the intent it
 * was given. It prints the hand-over, one line per list row, and each further activity the list
 * starts on top of itself. Nothing is asserted, so the printed lines are the whole result.
 */
package com.ixvovex.kathasggs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its host: launches the activity that the manifest names as
 * launcher, lets it load the library and hand over to the list, and prints what the list shows.
 * Run: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        Intent next = null;
        // Real sleeps, rather than looper idling, give background work up to ten seconds; if
        // nothing starts in that time, next stays null and the println below throws
        // NullPointerException.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(launcher).getNextStartedActivity();
        }
        System.out.println(launcher.getClass().getSimpleName() + " opened " + next.getComponent().getShortClassName());

        Activity list = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Runs posted main-thread work so the adapter is filled before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list.findViewById(R.id.kathas_list_view);
        ListAdapter adapter = listView.getAdapter();
        // Starts after the header views so that only katha rows are printed.
        for (int i = listView.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            System.out.println("  " + text(row, R.id.kathas_list_katha_title_textview) + " | "
                    + text(row, R.id.kathas_list_katha_artist_name_textview) + " | "
                    + text(row, R.id.kathas_list_katha_tracks_textview));
        }
        // Drains every queued started intent; an intent with no component is printed by its action
        // instead.
        for (Intent onTop; (onTop = shadowOf(list).getNextStartedActivity()) != null; ) {
            System.out.println("The list opened on top of itself: "
                    + (onTop.getComponent() != null ? onTop.getComponent().getShortClassName() : onTop.getAction()));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
