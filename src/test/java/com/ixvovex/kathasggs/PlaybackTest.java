/*
 * Tests PlaybackManager and PlayerService together: background playback after a finished download,
 * notification controls, next and previous across volumes, the resume position and audio focus.
 * setUp builds a fresh app with storage, takes the PlaybackManager singleton and katha 2, and puts
 * on disk every track of its first volume plus the first track of its second. The service is built
 * by hand from the intent the app started. deliver stands in for the system by passing each later
 * service intent to onStartCommand, so a notification tap takes effect only once tap or deliver
 * has run.
 */
package com.ixvovex.kathasggs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvovex.kathasggs.activity.PlayerService;
import com.ixvovex.kathasggs.data.Downloader;
import com.ixvovex.kathasggs.data.PlaybackManager;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Track;

import io.realm.RealmList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private PlaybackManager pm;
    private Katha katha;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        TestSupport.grantStorage(app);
        pm = PlaybackManager.getInstance();
        katha = TestSupport.katha(2);
        for (Track track : katha.getPlaylists().get(0).getTracks()) {
            TestSupport.putOnDisk(track, 60000);
        }
        // The first track of volume 2 is on disk too, so moving next from the last track of volume
        // 1 can play it without a download.
        TestSupport.putOnDisk(track(1, 0), 60000);
    }

    @Test
    public void finishedDownloadPlaysInBackgroundWithNotificationControls() throws Exception {
        // The completion broadcast carries the id returned by downloadSong; after idling, the
        // manager is expected to be playing that track, id 1001.
        long download = Downloader.downloadSong(app, track(0, 0));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pm.isPlaying());
        assertEquals(1001, pm.getTrack().getId());

        Intent started = shadowOf(app).getNextStartedService();
        PlayerService service = Robolectric.buildService(PlayerService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        // A channel with importance NONE is blocked, so the channel of the posted notification
        // must rank above it.
        assertTrue(notifications().getNotificationChannel(posted.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
        assertEquals("Katha Two V1 Part 1", notificationText(R.id.tv_title));
        assertEquals("Volume One Giani B", notificationText(R.id.tv_summery));

        tap(service, R.id.btn_play_pause);
        assertFalse(pm.isPlaying());
        tap(service, R.id.btn_play_pause);
        assertTrue(pm.isPlaying());
        // At 20000 ms the forward label reads +15s; a forward tap moves to 35000 and a back tap
        // returns to 20000, each within 100 ms.
        shadowOf(PlayerTest.mediaPlayer(pm)).setCurrentPosition(20000);
        assertEquals("+15s", notificationText(R.id.btn_next));
        tap(service, R.id.btn_next);
        assertEquals(35000, pm.getCurrentPosition(), 100);
        tap(service, R.id.btn_prev);
        assertEquals(20000, pm.getCurrentPosition(), 100);

        // Firing the completion listener ends track 1001; after deliver passes on the service
        // intents, 1002 is playing and the notification title follows it.
        shadowOf(PlayerTest.mediaPlayer(pm)).invokeCompletionListener();
        deliver(service);
        assertEquals(1002, pm.getTrack().getId());
        assertTrue(pm.isPlaying());
        assertEquals("Katha Two V1 Part 2", notificationText(R.id.tv_title));

        // Close must remove the notification and leave the service stopped by its own call.
        tap(service, R.id.btn_close);
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousCrossVolumes() throws Exception {
        open(track(0, 0));
        // On the first track of the first volume there is no previous track: prevTrack returns -1
        // and 1001 stays current.
        assertEquals(-1, pm.prevTrack());
        assertEquals(1001, pm.getTrack().getId());
        pm.nextTrack();
        assertEquals(1002, pm.getTrack().getId());
        pm.nextTrack();
        // The second next crosses into volume 2, and Track.getTrack for the katha returns the same
        // id, 1003, as does the step back to 1002.
        assertEquals(1003, pm.getTrack().getId());
        assertEquals(1003, Track.getTrack(app, katha).getId());
        assertTrue(pm.isPlaying());
        pm.prevTrack();
        assertEquals(1002, pm.getTrack().getId());
        assertEquals(1002, Track.getTrack(app, katha).getId());
        assertTrue(pm.isPlaying());
    }

    @Test
    public void reopenedTrackResumesWherePaused() throws Exception {
        open(track(0, 0));
        shadowOf(PlayerTest.mediaPlayer(pm)).setCurrentPosition(12000);
        pm.pause();
        open(track(0, 1));
        // A different track starts from 0, while going back to track 1001 resumes at the 12000 ms
        // where it was paused.
        assertEquals(0, pm.getCurrentPosition(), 100);
        pm.pause();
        open(track(0, 0));
        assertTrue(pm.isPlaying());
        assertEquals(12000, pm.getCurrentPosition(), 100);
    }

    @Test
    public void focusGainResumesOnlyWhatAFocusLossPaused() throws Exception {
        open(track(0, 0));
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A focus gain after a user pause must not restart playback; only a pause caused by a
        // transient loss is undone by the next gain.
        pm.pause();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(pm.isPlaying());

        pm.start();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(pm.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(pm.isPlaying());
    }

    private Track track(int volume, int index) {
        return katha.getPlaylists().get(volume).getTracks().get(index);
    }

    /**
     * Opens a track as the player screen does.
     */
    private void open(Track track) {
        pm.setTrackId(track, katha);
        // Ids below 1003 are treated as volume 1 tracks and the rest as volume 2, so 1003 gets
        // volume 2's list with itself as the starting id.
        RealmList<Track> tracks = track.getId() < 1003 ? katha.getPlaylists().get(0).getTracks() : katha.getPlaylists().get(1).getTracks();
        pm.setTrackList(tracks, track.getId());
        pm.downloadTrack();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    private View notificationView() {
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's RemoteViews are applied into a new FrameLayout on each call, so every
        // read sees the latest posted notification.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String notificationText(int id) {
        return ((TextView) notificationView().findViewById(id)).getText().toString();
    }

    /**
     * Taps a notification button, then hands the service the intents started since, as the system would.
     */
    private void tap(PlayerService service, int id) {
        notificationView().findViewById(id).performClick();
        deliver(service);
    }

    /**
     * Idles first so that work posted by the click has started its service intents, then idles
     * again so that work posted by onStartCommand runs.
     */
    private void deliver(PlayerService service) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
