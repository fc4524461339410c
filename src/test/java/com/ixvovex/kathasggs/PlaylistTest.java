/*
 * Follows katha 2 from the player screen to its playlist screen and checks the volume list,
 * switching volumes, playing a track, cancelling a download and swipe-to-delete. The disk holds
 * the first track of volume 1 and the second and third of volume 2. The player, built with the
 * katha id, plays at once, and the intent sent by its playlist button builds the playlist screen.
 * Rows are read as list children after short idles, and swipes and taps reach the ListView as
 * MotionEvents through PlayerTest.touch.
 */
package com.ixvovex.kathasggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixvovex.kathasggs.PlayerTest.onScreen;
import static com.ixvovex.kathasggs.PlayerTest.text;
import static com.ixvovex.kathasggs.PlayerTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvovex.kathasggs.activity.PlayerActivity;
import com.ixvovex.kathasggs.activity.PlaylistActivity;
import com.ixvovex.kathasggs.data.PlaybackManager;
import com.ixvovex.kathasggs.model.Katha;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void showsVolumePlaysCancelsAndDeletesTracks() throws Exception {
        Application app = TestSupport.freshApp();
        TestSupport.grantStorage(app);
        Katha katha = TestSupport.katha(2);
        TestSupport.putOnDisk(katha.getPlaylists().get(0).getTracks().get(0), 60000);
        TestSupport.putOnDisk(katha.getPlaylists().get(1).getTracks().get(1), 60000);
        File third = TestSupport.putOnDisk(katha.getPlaylists().get(1).getTracks().get(2), 60000);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra(PlayerActivity.EXTRA_BUNDLE_KATHA_ID, 2)).setup();
        PlaybackManager pm = PlaybackManager.getInstance();
        assertTrue(pm.isPlaying());
        player.get().findViewById(R.id.btn_playlist).performClick();
        // The player is paused and stopped before the playlist screen is set up, as when one
        // activity covers another.
        player.pause().stop();
        ActivityController<PlaylistActivity> screen = Robolectric.buildActivity(PlaylistActivity.class,
                shadowOf(player.get()).getNextStartedActivity()).setup();
        Activity playlist = screen.get();
        idle();
        ListView list = playlist.findViewById(R.id.listview);
        // Volume 1 has two tracks; the first row shows the visualizer as the one playing, and the
        // second shows its index.
        assertEquals("2 tracks, 1 hours 30 mins", text(playlist, R.id.tv_playlist_tracks));
        assertEquals("Volume 1 of 2", text(playlist, R.id.tv_volume));
        assertEquals(2, list.getChildCount());
        assertPlaying(list.getChildAt(0), true);
        assertPlaying(list.getChildAt(1), false);

        playlist.findViewById(R.id.btn_volumes).performClick();
        AlertDialog volumes = (AlertDialog) ShadowDialog.getLatestDialog();
        idle();
        // Item 1 of the volume dialog picks volume 2, after which the dialog closes and the header
        // and rows switch to its three tracks.
        volumes.getListView().performItemClick(volumes.getListView().getChildAt(1), 1, 1);
        idle();
        assertFalse(volumes.isShowing());
        assertEquals("3 tracks, 1 hours 40 mins", text(playlist, R.id.tv_playlist_tracks));
        assertEquals("Volume 2 of 2", text(playlist, R.id.tv_volume));
        assertEquals("Katha Two V2 Part 1", ((TextView) list.getChildAt(0).findViewById(R.id.tv_playlist_title)).getText().toString());

        // Track 1003 was not put on disk, so tapping its row starts a download with a progress
        // overlay, and tapping the overlay removes the request and hides the overlay.
        list.getChildAt(0).findViewById(R.id.ll_child).performClick();
        idle();
        assertEquals(1003, pm.getTrack().getId());
        long download = pm.getDownloadId();
        ShadowDownloadManager downloads = Shadow.extract(app.getSystemService(DownloadManager.class));
        assertNotNull(downloads.getRequest(download));
        View progress = list.getChildAt(0).findViewById(R.id.rl_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        progress.performClick();
        idle();
        assertNull(downloads.getRequest(download));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rl_progress).getVisibility());

        // Track 1004 is on disk, so tapping its row makes it current and playing, and the row
        // shows the visualizer.
        list.getChildAt(1).findViewById(R.id.ll_child).performClick();
        idle();
        assertEquals(1004, pm.getTrack().getId());
        assertTrue(pm.isPlaying());
        assertPlaying(list.getChildAt(1), true);

        // The playing row is locked: a sideways swipe neither opens it nor taps it.
        swipeLeft(list, list.getChildAt(1));
        // A translation of 0 shows that the row's content did not slide.
        assertEquals(0, list.getChildAt(1).findViewById(R.id.ll_child).getTranslationX(), 0);
        assertEquals(1004, pm.getTrack().getId());
        assertTrue(pm.isPlaying());

        View row = list.getChildAt(2);
        // The third row is not the playing one, so the swipe slides it and reveals Delete; the
        // returned y lets the tap below hit the same row.
        int y = swipeLeft(list, row);
        assertTrue(onScreen(row.findViewById(R.id.btn_delete)));
        // A tap on the revealed Delete button, at the right end of the row.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - 20, y);
        assertFalse(third.exists());
        screen.pause().stop().destroy();
    }

    private static int swipeLeft(ListView list, View row) {
        // Swipes along the row's vertical middle from x 250 to 50 in 30 px moves, then gives 500
        // ms of looper time so the slide settles.
        int y = row.getTop() + row.getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, 250, y);
        for (int x = 230; x >= 50; x -= 30) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, 50, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return y;
    }

    private static void assertPlaying(View row, boolean playing) {
        // A playing row shows the visualizer and hides its index, and any other row does the
        // reverse.
        assertEquals(playing ? View.VISIBLE : View.GONE, row.findViewById(R.id.iv_visulizer).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, row.findViewById(R.id.tv_playlist_index).getVisibility());
    }

    private static void idle() {
        // 50 ms of looper time lets posted list and dialog updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
