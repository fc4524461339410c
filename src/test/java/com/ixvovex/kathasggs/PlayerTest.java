/*
 * Drives the player screen from a list tap through download, playback and each control, and holds
 * helpers used by the other tests in the package. The SizedDownloads shadow wraps DownloadManager
 * query results so sizes can be read with getInt, and it is installed for every test here. The
 * player is built in steps: create leaves a download request to look up, its status is set before
 * start, and later changes to status and size reach the screen after the main looper is idled. The
 * helpers read the private mPlayer field by reflection and check that a view is on screen and
 * enabled before clicking it.
 */
package com.ixvovex.kathasggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvovex.kathasggs.activity.KathasActivity;
import com.ixvovex.kathasggs.activity.PlayerActivity;
import com.ixvovex.kathasggs.data.PlaybackManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.SizedDownloads.class)
public class PlayerTest {

    /**
     * The shadow's cursor gives sizes only through getLong; a real cursor also reads them with getInt, as the app does.
     */
    @Implements(DownloadManager.class)
    public static class SizedDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // The status column is read as stored, while any other column is read through
                    // getLong and narrowed to int, so a total size of 1000 reads as 1000.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    @Test
    public void openedFromListDownloadsPlaysAndControlsTheTrack() throws Exception {
        Application app = TestSupport.freshApp();
        TestSupport.grantStorage(app);
        Activity list = Robolectric.buildActivity(KathasActivity.class).setup().get();
        ((ListView) list.findViewById(R.id.kathas_list_view)).performItemClick(null, 2, 0);
        Intent open = TestSupport.nextStarted(PlayerActivity.class);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, open).create();
        PlaybackManager pm = PlaybackManager.getInstance();
        // The request made for the track is found through the shadow by the manager's download id.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(((ShadowDownloadManager) Shadow.extract(
                app.getSystemService(DownloadManager.class))).getRequest(pm.getDownloadId()));
        // The first poll runs as soon as the main looper idles, so the download is running before the screen starts.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        Activity player = controller.start().postCreate(null).resume().visible().get();
        assertEquals("Katha Two V1 Part 1", text(player, R.id.tv_track_name));
        assertEquals(View.VISIBLE, player.findViewById(R.id.pb_progress).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // The artwork is captured while the download runs so the test can check that it changes
        // once the track is ready.
        Bitmap blurred = artwork(player);
        request.setTotalSize(1000);
        // 427 of 1000 bytes must show as 42%, so the percentage is truncated, not rounded.
        request.setBytesSoFar(427);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("42%", text(player, R.id.tv_percentage));

        // The file is written before the status turns successful, so the next poll finds the track
        // on disk and playback starts.
        TestSupport.putOnDisk(pm.getTrack(), 60000);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pm.isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.pb_progress).getVisibility());
        assertFalse(artwork(player).sameAs(blurred));

        click(player, R.id.btn_play_pause);
        assertFalse(pm.isPlaying());
        click(player, R.id.btn_play_pause);
        assertTrue(pm.isPlaying());

        shadowOf(mediaPlayer(pm)).setCurrentPosition(20000);
        // Forward and back each move 15 s: 20000 goes to 35000 and then back to 20000, within 100
        // ms.
        click(player, R.id.btn_forward_next);
        assertEquals(35000, pm.getCurrentPosition(), 100);
        click(player, R.id.btn_forward_prev);
        assertEquals(20000, pm.getCurrentPosition(), 100);

        SeekBar bar = player.findViewById(R.id.sb_progress);
        assertTrue(onScreen(bar));
        // A down and up at the middle of the bar seeks to half the track, expected at 30000 ms
        // within 1 s.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f);
        assertEquals(30000, pm.getCurrentPosition(), 1000);

        // The second track of volume 1 is written to disk so that next can play it without a
        // download.
        TestSupport.putOnDisk(TestSupport.katha(2).getPlaylists().get(0).getTracks().get(1), 60000);
        click(player, R.id.btn_next);
        assertEquals("Katha Two V1 Part 2", text(player, R.id.tv_track_name));
        assertTrue(pm.isPlaying());
        shadowOf(mediaPlayer(pm)).setCurrentPosition(8000);
        // At 8000 ms into track 1002, previous restarts it at 0; a second previous goes back to
        // track 1001.
        click(player, R.id.btn_previous);
        assertEquals(1002, pm.getTrack().getId());
        assertEquals(0, pm.getCurrentPosition(), 100);
        click(player, R.id.btn_previous);
        assertEquals("Katha Two V1 Part 1", text(player, R.id.tv_track_name));
        assertTrue(pm.isPlaying());
    }

    /**
     * Reads the private mPlayer field by reflection to get the MediaPlayer whose shadow the tests
     * move and complete; renaming that field breaks every caller.
     */
    static MediaPlayer mediaPlayer(PlaybackManager pm) throws Exception {
        Field f = PlaybackManager.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(pm);
    }

    private static Bitmap artwork(Activity player) {
        return ((BitmapDrawable) ((ImageView) player.findViewById(R.id.iv_player_artwork)).getDrawable()).getBitmap();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Refuses to click a control that is hidden, clipped or disabled, then idles so the work
     * posted by the click runs.
     */
    private static void click(Activity activity, int id) {
        View button = activity.findViewById(id);
        assertTrue(onScreen(button) && button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean onScreen(View view) {
        // isShown requires the view and every ancestor to be visible, and getGlobalVisibleRect is
        // false when the view is clipped out of the window.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now; the event is recycled after dispatch, and the
        // looper is idled so handlers posted by it run.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
