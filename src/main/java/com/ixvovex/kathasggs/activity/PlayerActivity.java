/*
 * Shows the player screen for one Katha and drives the shared PlaybackManager singleton from it.
 * On creation it loads the Katha from Realm by id and takes its current track via Track.getTrack.
 * It gives that track to PlaybackManager and asks it to download the audio. While the download
 * runs, the artwork is blurred with a progress bar over it; once the download succeeds, the plain
 * artwork is shown. PlaybackManager reports back through OnPlayCallBackListener, which is
 * registered in onResume and removed in onPause. Download status changes are relayed through
 * mHandler to handleMessage, which polls DownloadManager for status and progress.
 */
package com.ixvovex.kathasggs.activity;

import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.data.DataManager;
import com.ixvovex.kathasggs.data.Downloader;
import com.ixvovex.kathasggs.data.PlaybackManager;
import com.ixvovex.kathasggs.data.Pref;
import com.ixvovex.kathasggs.data.Superlytics;
import com.ixvovex.kathasggs.data.Util;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Playlist;
import com.ixvovex.kathasggs.model.Track;

import io.realm.Realm;
import io.realm.RealmQuery;

import jp.wasabeef.blurry.Blurry;

import rapid.decoder.BitmapDecoder;

/**
 * Activity for playing music
 */
public class PlayerActivity extends AppCompatActivity implements Handler.Callback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaybackManager.OnPlayCallBackListener,View.OnTouchListener {

    /**
     * Key for the Katha id, used both as the intent extra and as the saved-state entry; it is also
     * passed on to PlaylistActivity.
     */
    public static final String EXTRA_BUNDLE_KATHA_ID = "kathaID";
    /**
     * Matched in onActivityResult to recognise the result coming back from PlaylistActivity.
     */
    private static final int REQUEST_CODE_PLAYLIST = 123;

    //UI
    private ImageView ivImage;
    private ProgressBar mProgressBar;
    private TextView tvPercentage;
    private TextView tvAlbum;
    private ImageButton btnPlayPause;
    private SeekBar mSeekProgress;
    private SeekBar mSeekVolume;
    private TextView tvTimer;
    private TextView tvDuration;
    private TextView tvTrackName;
    private ImageView ivBackground;
    private View btnRewind;
    private View btnForward;
    private View btnPrev;
    private View btnNext;
    private AudioManager audioManager;
    
    /**
     * Set to -1 when the launching intent carries no Katha id.
     */
    private int mKathaId;
    private Katha mKatha;
    private DownloadManager mDownloadManager;
    /**
     * Download id last reported by onDownloadStatusChange; handleMessage reads it to poll that
     * download.
     */
    private long mDownloadedId;

    private final int HANDLER_UPDATE_PROGRESS = 1;
    /**
     * Created on the activity's thread, so handleMessage runs there and may touch views.
     */
    private Handler mHandler = new Handler(this);
    /**
     * Lets onStart skip showBlurOrArtwork on the first start, because initialSetup in onCreate
     * already chose between blurred and plain artwork.
     */
    private boolean isFirst = true;
    /**
     * True once the blurred artwork is in place, so repeated progress messages don't decode and
     * blur the image again; cleared when the plain artwork is shown.
     */
    private boolean isBlurred = false;
    /**
     * True while the user drags the progress bar, so onProgressUpdate keeps the thumb position
     * instead of the playback position.
     */
    private boolean isTracking = false;
    /**
     * Starts in dp and is converted to pixels in init; at density 2, 25 dp becomes 50 px.
     */
    int TOUCH_MAX_DISTANCE = 25; //dp
    int touchY = 0;
    /**
     * Milliseconds into a track after which the previous button restarts the track instead of
     * moving back.
     */
    final int MINIMUM_OFFSET = 5000;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_player);
        Superlytics.trackScreen("MusicPlayer", null);
        // Slide-in animation; finish plays the matching slide-out.
        overridePendingTransition(R.anim.slide_out_up, 0);
        // init must run first, because initialSetup calls displayTrack and showBlurOrArtwork,
        // which use the views found there.
        init();
        initialSetup(savedInstanceState);

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity reload the same Katha in initialSetup.
        outState.putInt(EXTRA_BUNDLE_KATHA_ID, mKathaId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks are received only between onResume and onPause.
        PlaybackManager.getInstance().setOnPlayCallBackListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Passing true also renders the blurred background behind the player.
        displayTrack(true);
        if (!isFirst) {
            // On later starts, brings the artwork back in line with whether a download is still
            // running.
            showBlurOrArtwork(PlaybackManager.getInstance().isDownloading());
        }
        isFirst = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any queued progress poll so none runs after the screen leaves the foreground.
        mHandler.removeMessages(HANDLER_UPDATE_PROGRESS);
        PlaybackManager.getInstance().removePlayCallBackListener(this);
    }

    private void init() {
        // Turns the dp threshold into pixels, since onTouch compares it with raw event
        // coordinates.
        TOUCH_MAX_DISTANCE =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                TOUCH_MAX_DISTANCE, getResources().getDisplayMetrics()
        );
        ivImage = findViewById(R.id.iv_player_artwork);
        mProgressBar = findViewById(R.id.pb_progress);
        tvPercentage = findViewById(R.id.tv_percentage);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        mSeekProgress = findViewById(R.id.sb_progress);
        mSeekVolume = findViewById(R.id.sb_volume);
        tvTimer = findViewById(R.id.tv_timer);
        tvDuration = findViewById(R.id.tv_duration);
        tvTrackName = findViewById(R.id.tv_track_name);
        tvAlbum = findViewById(R.id.tv_album);
        ivBackground = findViewById(R.id.iv_background);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Volume slider mirrors the music stream's range and current level, so slider progress
        // maps directly to a volume index.
        mSeekVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mSeekVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // Multiplies the indeterminate spinner's colours with red.
        mProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);


        //Meddle with image size
        RelativeLayout rlContainer = findViewById(R.id.rl_katha_artwork);
        int w = getResources().getDisplayMetrics().widthPixels;
        // Makes the artwork container square by setting its height to the screen width.
        rlContainer.getLayoutParams().height = w;
        rlContainer.invalidate();

        // The space left below the square artwork is wh - w. At 1080x1920 and density 3 that is
        // 840 px, which is not below 230 dp (690 px), so the volume control stays visible.
        int wh = getResources().getDisplayMetrics().heightPixels;

        //Hide volume view if not enough space
        if (wh - w < (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230.0F, getResources().getDisplayMetrics())) {
            findViewById(R.id.rl_volume_control).setVisibility(View.GONE);
        }
        btnNext = findViewById(R.id.btn_next);
        btnPrev = findViewById(R.id.btn_previous);
        btnForward = findViewById(R.id.btn_forward_next);
        btnRewind = findViewById(R.id.btn_forward_prev);
        btnPlayPause.setOnClickListener(this);
        mSeekProgress.setOnSeekBarChangeListener(this);
        mSeekVolume.setOnSeekBarChangeListener(this);
        btnNext.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnRewind.setOnClickListener(this);
        btnForward.setOnClickListener(this);

        findViewById(R.id.btn_playlist).setOnClickListener(this);
        findViewById(R.id.btn_hide).setOnClickListener(this);
        // Lets a downward swipe on the artwork close the player (see onTouch).
        ivImage.setOnTouchListener(this);
    }

    private void initialSetup(Bundle savedInstanceState) {
        // First launch reads the id from the intent; after recreation it comes from the saved
        // state.
        if (savedInstanceState == null) {
            mKathaId = getIntent().getIntExtra(EXTRA_BUNDLE_KATHA_ID, -1);
        } else {
            mKathaId = savedInstanceState.getInt(EXTRA_BUNDLE_KATHA_ID);
        }
        Realm realm = Realm.getInstance(this);
        RealmQuery<Katha> q = realm.where(Katha.class);
        q.equalTo("id", mKathaId);
        // Takes the first Katha whose id field matches.
        mKatha = q.findFirst();
        Track track = Track.getTrack(getApplication(), mKatha);
        PlaybackManager playbackManager = PlaybackManager.getInstance();
        // Pauses a different track that is still playing, so opening another Katha doesn't keep
        // the old audio going.
        if (playbackManager.isPlaying() && playbackManager.getTrack()!=null && (playbackManager.getTrack().getId()!= track.getId())) {
            playbackManager.pause();
        }
        // The track must be set before displayTrack and downloadTrack, which both read
        // PlaybackManager's state.
        playbackManager.setTrackId(track, mKatha);
        displayTrack(false);
        int status = playbackManager.downloadTrack();
        // Running, pending and failed downloads show the blurred artwork with the progress bar;
        // any other status shows the plain artwork.
        showBlurOrArtwork(status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PENDING);
        // Sets up BitmapDecoder caches of 8 MiB on disk and 4 MiB in memory.
        BitmapDecoder.initDiskCache(this, 8 * 1024 * 1024);
        BitmapDecoder.initMemoryCache(4 * 1024 * 1024);
    }

    /**
     * Turns a status returned by nextTrack or prevTrack into UI state. Running, pending or paused
     * resets the player and locks the controls; successful shows the track. Any other status, such
     * as failed, changes nothing here.
     */
    private void startDownload(int status) {
        if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED) {
            resetUi();
            showBlurOrArtwork(true);
            enableDisableButtons(false);
        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
           displayTrack(false);
           showBlurOrArtwork(false);
           enableDisableButtons(true);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(HANDLER_UPDATE_PROGRESS);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == HANDLER_UPDATE_PROGRESS) {
            // Each message does exactly one poll and nothing here re-sends it, so updates follow
            // the onDownloadStatusChange calls.
            int status = Downloader.getStatus(mDownloadManager, mDownloadedId);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // On success, showBlurOrArtwork(false) also removes any queued polls.
                displayTrack(false);
                showBlurOrArtwork(false);
            } else if (status == DownloadManager.STATUS_RUNNING) {
                // Progress is truncated for display, so 42.7 shows as "42%". The bar then animates
                // to that value over 500 ms with a decelerating curve.
                double progress = Downloader.getProgress(mDownloadManager, mDownloadedId);
                tvPercentage.setText(((int) progress)+"%");
                    //animate progressbar
                    ObjectAnimator animation = ObjectAnimator.ofInt(mProgressBar, "progress", (int) progress);
                    animation.setDuration(500);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();

                // Blurs the artwork if a download began after the screen was already showing plain
                // artwork.
                if (!isBlurred) {
                    showBlurOrArtwork(true);

                }
            }
        }
        // Every message is reported as handled, including unknown ones.
        return true;
    }

    @Override
    public void onClick(View v) {
        PlaybackManager playbackManager = PlaybackManager.getInstance();
        switch (v.getId()) {
            case R.id.btn_next:
                // nextTrack returns the download status of the new track, which startDownload
                // applies to the UI.
                startDownload(playbackManager.nextTrack());
                Superlytics.trackEvent("MusicPlayer_Next", null);
                break;
            // At 7000 ms in, the track restarts from 0; at 3000 ms, playback moves to the previous
            // track.
            case R.id.btn_previous:
                //If user is five seconds in the track then restart
                if (playbackManager.getCurrentPosition() > MINIMUM_OFFSET) {
                    playbackManager.seekTo(0);
                } else {
                    startDownload(playbackManager.prevTrack());
                }
                Superlytics.trackEvent("MusicPlayer_Previous", null);
                break;
            case R.id.btn_forward_next:
                // Skipping needs a playable track and acts only while playing; when paused nothing
                // moves, but the event is still logged.
                if (!playbackManager.canPlay()) break;
                if (playbackManager.isPlaying()) {
                    // The target is passed as computed: at 20000 ms, forward asks for 35000 ms and
                    // rewind for 5000 ms.
                    playbackManager.seekTo(playbackManager.getCurrentPosition() + 15 * 1000);
                }
                Superlytics.trackEvent("MusicPlayer_Forward", null);
                break;
            case R.id.btn_forward_prev:
                if (!playbackManager.canPlay()) break;
                if (playbackManager.isPlaying()) {
                    playbackManager.seekTo(playbackManager.getCurrentPosition() - 15 * 1000);
                }
                Superlytics.trackEvent("MusicPlayer_Rewind", null);
                break;
            case R.id.btn_playlist:
                Intent playlist = new Intent(this, PlaylistActivity.class);
                playlist.putExtra(EXTRA_BUNDLE_KATHA_ID, mKathaId);
                // The chosen track comes back in onActivityResult.
                startActivityForResult(playlist, REQUEST_CODE_PLAYLIST);
                break;
            case R.id.btn_hide:
                finish();
                break;
            case R.id.btn_play_pause:
                if (!playbackManager.canPlay() || playbackManager.getTrack() == null) break;
                if (playbackManager.isPlaying()) {
                    // The icon shows the action the next tap will perform.
                    btnPlayPause.setImageResource(R.drawable.play_btn_selector);
                    PlaybackManager.getInstance().pause(); 
                    Superlytics.trackEvent("MusicPlayer_Pause", null);

                } else {
                    btnPlayPause.setImageResource(R.drawable.pause_button);
                    PlaybackManager.getInstance().start();
                    Superlytics.trackEvent("MusicPlayer_Play", null);

                }
                break;
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_volume:
                if (fromUser) {
                    // Flag 0 changes the volume without showing the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

                }
                break;
            case R.id.sb_progress:
                if (fromUser) {
                    // While dragging, isTracking is true, so this only updates the time labels
                    // from the thumb; the actual seek happens in onStopTrackingTouch.
                    onProgressUpdate();
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.sb_progress) {
            isTracking = true;
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.sb_progress) {
            isTracking = false;
            if (PlaybackManager.getInstance().getTrack() != null) {
                // Seeks once, on release, to the slider value, which is in the same milliseconds
                // as the duration set as its max.
                PlaybackManager.getInstance().seekTo(seekBar.getProgress());
            }

            Superlytics.trackEvent("MusicPlayer_Playback_Slider_Released", null);
        }
    }

    @Override
    public void onProgressUpdate() {
        PlaybackManager playbackManager = PlaybackManager.getInstance();

        if (!playbackManager.canPlay() || playbackManager.getTrack() == null) return;
        int progress = 0;
        if (isTracking) {
            progress = mSeekProgress.getProgress();
        } else {
            progress = playbackManager.getCurrentPosition();
        }
        mSeekProgress.setProgress(progress);
        tvTimer.setText(Util.computeTime(progress));
        // Remaining time is shown with a minus sign: a 300000 ms track at 120000 ms shows "-" plus
        // computeTime(180000).
        tvDuration.setText("-" + Util.computeTime(playbackManager.getDuration() - progress));
    }

    @Override
    public void onDownloadStatusChange(long id) {
        mDownloadedId = id;
        // Moves the status check onto the handler, where handleMessage polls DownloadManager.
        mHandler.sendEmptyMessage(HANDLER_UPDATE_PROGRESS);
    }

    @Override
    public void onTrackChange() {
        displayTrack(false);
        // After PlaybackManager switches tracks, the labels are refreshed and the blur is chosen
        // by whether the new track is still downloading.
        showBlurOrArtwork(PlaybackManager.getInstance().isDownloading());
    }

    private void resetUi() {
        mProgressBar.clearAnimation();
        btnPlayPause.setImageResource(R.drawable.play_btn_selector);
        // Also resets PlaybackManager itself, not just the widgets.
        PlaybackManager.getInstance().reset();
        mSeekProgress.setProgress(0);
        tvPercentage.setText("");
        tvTimer.setText("00:00");
        tvDuration.setText("00:00");
        mProgressBar.setProgress(0);
    }

    private void displayTrack(boolean displayArtwork) {
        Track track = Track.getTrack(getApplication(), mKatha);
        Realm realm = Realm.getInstance(this);
        RealmQuery<Playlist> query = realm.where(Playlist.class);
        // Finds the playlist that contains the current track, so PlaybackManager gets the
        // neighbouring tracks for next and previous.
        query.equalTo("tracks.id", track.getId());
        Playlist playlist = query.findFirst();
        PlaybackManager playbackManager = PlaybackManager.getInstance();
        playbackManager.setTrackList(playlist.getTracks(), track.getId());
        // A Katha with one playlist shows its title and artist; otherwise it shows a 1-based
        // volume number, so index 0 becomes "Volume 1".
        if (mKatha.getPlaylists().size() == 1) {
            tvAlbum.setText(mKatha.getTitle() + " — " + mKatha.getArtistName());
        } else {
            int index = getActivePlaylistIndex()+1;
            tvAlbum.setText(mKatha.getTitle() + " — Volume "+index+" — " + playlist.getTitle());
        }


        track = Track.getTrack(getApplication(), mKatha);
        tvTrackName.setText(track.getTitle());
        int w = getResources().getDisplayMetrics().widthPixels;

        // The background decodes a square bitmap at screen width and stays invisible until the
        // posted runnable has blurred ivImage into it.
        if (displayArtwork) {
            ivBackground.setVisibility(View.INVISIBLE);
            Bitmap bitmap = BitmapDecoder
                    .from(getResources(),  Util.getIdByArtworkURL(mKatha.getArtworkURL(), this))
                    .scale(w, w)
                    .decode();
            ivBackground.setImageBitmap(bitmap);
            // Posting defers the capture until after layout, so ivImage has a size and content to
            // capture.
            ivBackground.post(new Runnable() {

                @Override
                public void run() {
                    Blurry.with(PlayerActivity.this).radius(20).sampling(6).animate(0).capture(ivImage).into(ivBackground);
                    ivBackground.setVisibility(View.VISIBLE);
                }
            });

        }

        btnPlayPause.setImageResource(playbackManager.isPlaying() ? R.drawable.pause_button : R.drawable.play_btn_selector);
        mSeekProgress.setMax(playbackManager.getDuration());
        // Forward, rewind and play are locked while downloading; previous and next follow the list
        // position.
        enableDisableButtons(!playbackManager.isDownloading());
    }

    /**
     * Returns the position of the current track's playlist among the Katha's playlists; a match at
     * i = 2 returns 2. With no match it returns 0, the same as the first playlist.
     */
    private int getActivePlaylistIndex() {
        Track track = Track.getTrack(this, mKatha);
        int index = 0;
        Playlist playlist = DataManager.getInstance(this).findPlayListByTrack(track);
        for (int i = 0; i < mKatha.getPlaylists().size(); i++) {
            if (playlist.getId() == mKatha.getPlaylists().get(i).getId()) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Shows the artwork from the drawable resources, scaled to the screen width.
     * <p>
     * While the track is downloading the artwork is blurred and the progress bar
     * is shown; otherwise the plain artwork is shown and the progress is reset.
     */
    private void showBlurOrArtwork(boolean isBlur) {

        int w = getResources().getDisplayMetrics().widthPixels;
        if (isBlur) {
            mProgressBar.setVisibility(View.VISIBLE);
            // The progress bar is shown on every call, but decoding and blurring happen only once
            // until isBlurred is cleared.
            if (isBlurred) return;

            isBlurred = true;
            //Load placeholder image from drawable
            Bitmap bitmap = BitmapDecoder
                    .from(getResources(),  Util.getIdByArtworkURL(mKatha.getArtworkURL(), this))
                    .scale(w, w)
                    .decode();
            ivImage.setImageBitmap(bitmap);

            // Deferred so the blur captures the newly set bitmap, then writes the blurred result
            // back into the same view.
            ivImage.post(new Runnable() {

                @Override
                public void run() {
                    Blurry.with(PlayerActivity.this).radius(20).sampling(6).animate(0).capture(ivImage).into(ivImage);
                }
            });
        } else {
            isBlurred = false;
            // Also stops queued progress polls, since the plain artwork means the download is no
            // longer shown.
            mHandler.removeMessages(HANDLER_UPDATE_PROGRESS);
            mProgressBar.setVisibility(View.GONE);
            tvPercentage.setText("");
            mProgressBar.setProgress(0);
            //Load placeholder image from drawable
            Bitmap bitmap = BitmapDecoder
                    .from(getResources(),  Util.getIdByArtworkURL(mKatha.getArtworkURL(), this))
                    .scale(w, w)
                    .decode();
            ivImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-down exit to match the slide-up entry.
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchY = (int)event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A downward swipe closes the player: down at y = 100 and up at y = 180 against a
                // 75 px threshold gives 80 > 75, so it finishes.
                if (event.getY() -touchY > TOUCH_MAX_DISTANCE) {
                    finish();
                }
                break;
             default:
                 break;
        }
        // Consuming every event, including ACTION_DOWN, is what makes ACTION_UP arrive here.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PLAYLIST) {
            if (resultCode == RESULT_OK) {
                if (data == null) return;
                try {
                    // Id of the track picked in the playlist screen; -1 if the extra is absent.
                    int trackId = data.getIntExtra("id", -1);
                    Track track = PlaybackManager.getInstance().getTrack();
                    if (track == null) return;
                    // Acts only when the returned track is the current one. The player closes if
                    // that track has no stored download id or its download failed.
                    if (track.getId() == trackId) {
                        SharedPreferences prefs = Pref.getPref(this);
                        // Download ids are stored in preferences, keyed by the file name taken
                        // from the track's download URL.
                        long id = prefs.getLong(Track.getFileName(track.getDownloadURL()), -1);
                        if (id == -1) {
                            finish();
                            return;
                        }
                        int status = Downloader.getStatus(mDownloadManager, id);
                        if (status == DownloadManager.STATUS_FAILED) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    //Ignore failed to read result
                }
            }
        }
    }

    /**
     * Forward, play and rewind follow isEnabled; previous and next depend only on whether
     * PlaybackManager has a neighbouring track.
     */
    private void enableDisableButtons(boolean isEnabled) {
        PlaybackManager playbackManager = PlaybackManager.getInstance();
        btnForward.setEnabled(isEnabled);
        btnPlayPause.setEnabled(isEnabled);
        btnRewind.setEnabled(isEnabled);
        btnPrev.setEnabled(playbackManager.hasPrev());
        btnNext.setEnabled(playbackManager.hasNext());
    }

}
