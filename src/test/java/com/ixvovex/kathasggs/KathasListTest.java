/*
 * Exercises the katha list screen under Robolectric: its rows, the taps and menus that start the
 * player, playlist and about screens, and the mini player tied to the PlaybackManager singleton.
 * Each test starts from a fresh app with storage granted in setUp. Started activities are read
 * through TestSupport.nextStarted. The mini player test sets playback state through
 * PlaybackManager before the screen is built, so the screen must show state that existed before it
 * was created. It installs PlayerTest's download shadow so that download sizes can be read as
 * ints.
 */
package com.ixvovex.kathasggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvovex.kathasggs.activity.AboutActivity;
import com.ixvovex.kathasggs.activity.KathasActivity;
import com.ixvovex.kathasggs.activity.PlayerActivity;
import com.ixvovex.kathasggs.activity.PlaylistActivity;
import com.ixvovex.kathasggs.data.PlaybackManager;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Track;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class KathasListTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        TestSupport.grantStorage(app);
    }

    /**
     * Reads the text of a TextView found by id under the given view; a non-TextView id fails with
     * ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowKathasByWeightAndOpenPlayerPlaylistAndAbout() throws Exception {
        KathasActivity activity = Robolectric.buildActivity(KathasActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.kathas_list_view);
        // Each entry holds the title, the artist and the tracks summary, listed in the order the
        // adapter is expected to return the rows.
        String[][] expected = {
                {"Katha One", "Giani A", "3 tracks, 2 hours 15 mins"},
                {"Katha Two", "Giani B", "2 volumes"},
                {"Katha Three", "Giani C", "3 volumes"}};
        // The adapter holds one extra item ahead of the kathas, so katha rows start at position 1
        // and getView is called with i + 1.
        assertEquals(1 + expected.length, list.getAdapter().getCount());
        View[] rows = new View[expected.length];
        for (int i = 0; i < expected.length; i++) {
            rows[i] = list.getAdapter().getView(i + 1, null, list);
            assertEquals(expected[i][0], text(rows[i], R.id.kathas_list_katha_title_textview));
            assertEquals(expected[i][1], text(rows[i], R.id.kathas_list_katha_artist_name_textview));
            assertEquals(expected[i][2], text(rows[i], R.id.kathas_list_katha_tracks_textview));
        }
        ImageView artwork = rows[0].findViewById(R.id.kathas_list_katha_artwork_imageview);
        // The artwork arrives after setup, so the test waits until the first row's image view has
        // a drawable.
        TestSupport.idleUntil(() -> artwork.getDrawable() != null);

        // Position 2 is the Katha Two row, one past the leading item, so the player must be opened
        // with kathaID 2.
        list.performItemClick(rows[1], 2, 2);
        Intent player = TestSupport.nextStarted(PlayerActivity.class);
        assertEquals(2, player.getIntExtra("kathaID", -1));

        // The row's menu opens the playlist of that row's katha.
        rows[2].findViewById(R.id.iv_akr_more).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup's content view is searched for its menu ListView, and item 0 of that menu is
        // the entry that opens the playlist.
        ListView menu = findList(popup.getContentView());
        menu.performItemClick(null, 0, 0);
        Intent playlist = TestSupport.nextStarted(PlaylistActivity.class);
        assertEquals(3, playlist.getIntExtra("kathaID", -1));

        activity.findViewById(R.id.btn_about).performClick();
        assertNotNull(TestSupport.nextStarted(AboutActivity.class));

        // Back keeps the list and sends the task to the background.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    /**
     * Searches the view tree depth-first and returns the first ListView found, or null if there is
     * none; the view itself is checked before its children.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @Config(shadows = PlayerTest.SizedDownloads.class)
    public void miniPlayerShowsTheTrackPlaysPausesAndDownloadProgress() throws Exception {
        // The first track of katha 1 is written to disk before downloadTrack, and the pause leaves
        // the manager holding a paused track when the screen is built.
        Katha katha = TestSupport.katha(1);
        Track track = katha.getPlaylists().get(0).getTracks().get(0);
        TestSupport.putOnDisk(track, 60000);
        PlaybackManager pm = PlaybackManager.getInstance();
        pm.setTrackId(track, katha);
        pm.setTrackList(katha.getPlaylists().get(0).getTracks(), track.getId());
        pm.downloadTrack();
        pm.pause();

        KathasActivity activity = Robolectric.buildActivity(KathasActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_mini_player).getVisibility());
        assertEquals(track.getTitle(), PlayerTest.text(activity, R.id.tv_track_name));
        // The album line joins the katha title and the artist with an em dash.
        assertEquals("Katha One — Giani A", PlayerTest.text(activity, R.id.tv_album));

        // Each click toggles playback, which is checked on the manager rather than on the button's
        // image.
        View playPause = activity.findViewById(R.id.btn_play_pause);
        playPause.performClick();
        assertTrue(pm.isPlaying());
        playPause.performClick();
        assertFalse(pm.isPlaying());

        // The next track is not on disk: the mini player follows its download.
        Track next = katha.getPlaylists().get(0).getTracks().get(1);
        pm.setTrackId(next, katha);
        pm.downloadTrack();
        // The download request is found through the shadow by the manager's download id, then set
        // to running with 50 of 200 bytes.
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(
                ((ShadowDownloadManager) Shadow.extract(dm)).getRequest(pm.getDownloadId()));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        // One second of main-looper time lets the screen's polling read the new sizes: 50 / 200
        // shows as 25%, and while the download runs the play button is gone and the progress bar
        // is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("25%", PlayerTest.text(activity, R.id.tv_download_progress));
        assertEquals(View.GONE, playPause.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_download_progress).getVisibility());
    }
}
