/*
 * Main screen listing every katha from DataManager, with a mini player that mirrors
 * PlaybackManager state. On a first launch, or when no user is logged in, it opens the auth
 * library's login screen, but it still builds the list behind it. While resumed it registers
 * itself as PlaybackManager's callback listener, so progress, download and track-change events
 * update the mini player; onPause removes that registration. On resume and on a device shake it
 * fetches ad JSON and hands the ad URL to WebActivity, coordinating through the shared Session
 * flags. Back moves the task to the background, and onDestroy stops playback and sends a dismiss
 * action to PlayerService.
 */
package com.ixvovex.kathasggs.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.pushwoosh.inapp.PushwooshInApp;
import com.ixvovex.android.snauthlib.LoginActivity;
import com.ixvovex.android.snauthlib.Utils;
import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.adapter.KathasAdapter;
import com.ixvovex.kathasggs.data.DataManager;
import com.ixvovex.kathasggs.data.Downloader;
import com.ixvovex.kathasggs.data.PlaybackManager;
import com.ixvovex.kathasggs.data.Session;
import com.ixvovex.kathasggs.data.Superlytics;
import com.ixvovex.kathasggs.data.Util;
import com.ixvovex.kathasggs.model.Ad;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Playlist;
import com.ixvovex.kathasggs.model.Track;
import com.ixvovex.kathasggs.utils.AdEvaluator;
import com.ixvovex.kathasggs.utils.GetAdsJson;
import com.ixvovex.kathasggs.utils.ShakeListener;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

public class KathasActivity extends Activity implements AdapterView.OnItemClickListener,
        PlaybackManager.OnPlayCallBackListener, View.OnClickListener, View.OnTouchListener,
        ShakeListener.OnShakeListener {

    private Context mContext;

    private ListView kathasListView;

    private DownloadManager mDownloadManager;

    private TextView titleTextView, subtitleTextView;

    private ImageButton playPauseButton;

    private ProgressBar playbackProgressBar;

    private View miniPlayerWrapperView;

    private TextView downloadProgressTextView;

    private ProgressBar downloadProgressBar;

    private RealmConfiguration realmConfig;

    /**
     * Rows follow this result's order, shifted by one because the list header sits at position 0.
     */
    private RealmResults<Katha> mKathas;

    /**
     * Starts as 50 dp and is converted to pixels in onCreate; at a display density of 2.0 it
     * becomes 100.
     */
    private int TOUCH_MAX_DISTANCE = 50;

    /**
     * Stops onResume from starting a second ad request. It is reset only when the response is null
     * or empty, so after a non-empty response later resumes fall through to the
     * Session.isPageLoaded branch instead.
     */
    private boolean isLoadingStarted = false;


    /**
     * Sent as the "action" extra to PlayerService in onDestroy.
     */
    private int ACTION_DISMISS = 5;
    private ShakeListener mShaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The login screen is started with request code 1, but onCreate does not return, so the
        // list and mini player are still set up underneath it.
        if (Utils.isFirstLaunch(this) || !Utils.isLoggedIn()) {
            // before rendering UI, check if it is intro
            // Start the onboarding activity for SNAuthLib library.
            Intent intent = new Intent(this, LoginActivity.class);
            // This allows to modify colors and logo on the login screen
            intent.putExtra("PACKAGE_NAME", "kathasggs"); // name in lower case
            startActivityForResult(intent, 1);
        } else {
            // Post event for displaying In-Apps to the logged in users.
            PushwooshInApp.getInstance().postEvent("MessageDisplay");
        }

        // Disable landscape
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The portrait lock is requested only on versions before Android O.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Superlytics.trackScreen("Kathas", null);

        mShaker = new ShakeListener(this);
        mShaker.setOnShakeListener(this);
        // Kept for the anonymous ad callbacks and the mini-player handlers, where "this" would
        // refer to the inner object.
        mContext = this;

        setContentView(R.layout.activity_kathas);
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        requestAppPermissions();

        titleTextView = findViewById(R.id.tv_track_name);
        subtitleTextView = findViewById(R.id.tv_album);
        playPauseButton = findViewById(R.id.btn_play_pause);
        kathasListView = findViewById(R.id.kathas_list_view);
        playbackProgressBar = findViewById(R.id.pb_progress);
        miniPlayerWrapperView = findViewById(R.id.rl_mini_player);
        downloadProgressTextView = findViewById(R.id.tv_download_progress);
        downloadProgressBar = findViewById(R.id.pb_download_progress);

        // Prepare header view for kathas list
        View header = ViewGroup.inflate(this, R.layout.listview_header, null);
        // The header must be added before setAdapter. It takes list position 0, which is why
        // onItemClick subtracts one.
        kathasListView.addHeaderView(header);

        // Set Realm configurations
        realmConfig = new RealmConfiguration.Builder(this).build();

        // Get all kathas i.e. containers
        mKathas = new DataManager(this).getAllKathas();

        // When DataManager returns null, no adapter is set and the list shows only the header.
        if (mKathas != null)
            kathasListView
                    .setAdapter(new KathasAdapter(KathasActivity.this, mKathas, true));

        // Change status and navigation bars color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor = getResources().getColor(R.color.color_primary_dark);
            getWindow().setStatusBarColor(statusBarColor);
            getWindow().setNavigationBarColor(statusBarColor);
        }

        // Convert long-click magnitude into pixels
        TOUCH_MAX_DISTANCE = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, TOUCH_MAX_DISTANCE, getResources()
                        .getDisplayMetrics());

        // Set event listeners
        kathasListView.setOnItemClickListener(this); // List items
        findViewById(R.id.btn_play_pause).setOnClickListener(this); // Play/Pause button
        miniPlayerWrapperView.setOnClickListener(this); // Mini player
        miniPlayerWrapperView.setOnTouchListener(this); // Mini player
        findViewById(R.id.btn_about).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The shake listener runs only between onResume and onPause.
        mShaker.resume();
        Session.isKathaScreen = true;
        // Register KathaActivity callback for receiving some events from media player.
        PlaybackManager.getInstance().setOnPlayCallBackListener(
                KathasActivity.this);
        // Refreshes the mini player at once, because events sent while paused went to no listener
        // from this screen.
        onTrackChange();
        // A new ad is fetched only when no web view exists in Session and no request is pending.
        // Otherwise, an already loaded page is shown again.
        if (Session.mWebView == null && !isLoadingStarted) {
            isLoadingStarted = true;
            new GetAdsJson(this) {
                @Override
                protected void onPostExecute(String adJsonString) {
                    super.onPostExecute(adJsonString);

                    // The ad is shown only if AdEvaluator approves it. The tracking event and the
                    // WebActivity load happen together.
                    Ad ad = new Ad().parse(adJsonString);
                    AdEvaluator adEvaluator = new AdEvaluator(mContext);
                    boolean shouldShow = adEvaluator.shouldShow(ad);

                    if (shouldShow) {
                        // Show this Ad.
                        Superlytics.trackEvent("Popup", null);
                        WebActivity.load(ad.getUrl(), getApplicationContext());
                    }
                    // An empty or null reply clears the flag, so the next resume retries the
                    // request.
                    if (adJsonString == null || adJsonString.length() == 0) {
                        isLoadingStarted = false;
                    }
                }
            }.execute();
        } else if (Session.isPageLoaded) {
            // means page is loaded and can be shown
            WebActivity.show(getApplicationContext());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mShaker.pause();
        Session.isKathaScreen = false;
        PlaybackManager.getInstance().removePlayCallBackListener(
                KathasActivity.this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long rowId) {
        // Position 0 is the list header
        if (position >= 1) {
            // Maps list position to katha index: tapping position 3 opens mKathas item 2.
            Katha katha = mKathas.get(position - 1);
            Intent i = new Intent(KathasActivity.this, PlayerActivity.class);
            i.putExtra(PlayerActivity.EXTRA_BUNDLE_KATHA_ID, katha.getId());
            startActivity(i);
        }
    }

    @Override
    public void onProgressUpdate() {
        playbackProgressBar
                .setProgress(PlaybackManager.getInstance().getCurrentPosition());
    }

    @Override
    public void onDownloadStatusChange(long downloadId) {
        // While the download is running, the play button is swapped for the download progress bar.
        // On success, onTrackChange restores the normal mini player. Every other status leaves the
        // views as they are.
        int status = Downloader.getStatus(mDownloadManager, downloadId);
        switch (status) {
            case DownloadManager.STATUS_RUNNING:
                playPauseButton.setVisibility(View.GONE);
                downloadProgressBar.setVisibility(View.VISIBLE);
                double progress = Downloader.getProgress(mDownloadManager,
                        downloadId);
                // The cast truncates the value: a progress of 42.7 shows "42%" and sets the bar to
                // 42.
                downloadProgressTextView.setText((int) progress + "%");
                downloadProgressBar.setProgress((int) progress);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                onTrackChange();
                break;
            default:
                return;
        }
    }

    @Override
    public void onTrackChange() {
        // Any failure, such as no current track or no matching playlist or katha, lands in the
        // catch block and hides the mini player.
        try {
            playPauseButton.setVisibility(View.VISIBLE);
            downloadProgressBar.setVisibility(View.GONE);
            downloadProgressTextView.setText("");
            downloadProgressBar.setProgress(0);

            Realm realm = Realm.getInstance(realmConfig);
            Track track = PlaybackManager.getInstance().getTrack();

            titleTextView.setText(track.getTitle());

            // Get parent playlist
            Playlist playlist = realm.where(Playlist.class)
                    .equalTo("tracks.id", track.getId())
                    .findFirst();
            // Get parent katha
            Katha katha = realm.where(Katha.class)
                    .equalTo("playlists.id", playlist.getId())
                    .findFirst();
            // Check if the playlist is the only one in the parent katha
            if (katha.getPlaylists().size() == 1)
                subtitleTextView.setText(
                        katha.getTitle() + " — " + katha.getArtistName());
            else
                subtitleTextView.setText(
                        katha.getTitle() + " — " + playlist.getTitle());
            realm.close();

            // The maximum is set to the track duration so that later setProgress calls with
            // getCurrentPosition share the same units.
            playbackProgressBar
                    .setMax(PlaybackManager.getInstance().getDuration());

            playPauseButton
                    .setImageResource(PlaybackManager.getInstance().isPlaying() ? R.drawable.pause_mini_button
                            : R.drawable.play_mini_button);
            playbackProgressBar
                    .setProgress(PlaybackManager.getInstance().getCurrentPosition());

            miniPlayerWrapperView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            miniPlayerWrapperView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_about:
                startActivity(new Intent(KathasActivity.this,
                        AboutActivity.class));
                break;
            case R.id.btn_play_pause:
                PlaybackManager manager = PlaybackManager.getInstance();
                // Nothing happens unless the manager reports that it can play. The icon is
                // switched before pause or start is called.
                if (manager.canPlay()) {
                    if (manager.isPlaying()) {
                        playPauseButton.setImageResource(R.drawable.play_mini_button);
                        PlaybackManager.getInstance().pause();
                        Superlytics.trackEvent("MiniPlayer_Pause", null);
                    } else {
                        playPauseButton.setImageResource(R.drawable.pause_mini_button);
                        PlaybackManager.getInstance().start();
                        Superlytics.trackEvent("MiniPlayer_Play", null);
                    }
                }
                break;
            case R.id.rl_mini_player:
                // Relies on PlaybackManager already holding a katha. onTouch falls back to a Realm
                // lookup when it does not.
                int id = PlaybackManager.getInstance().getKatha().getId();
                Intent playerIntent = new Intent(mContext, PlayerActivity.class);
                playerIntent.putExtra(PlayerActivity.EXTRA_BUNDLE_KATHA_ID, id);
                startActivity(playerIntent);
                Superlytics.trackEvent("MiniPlayer_Open_Music_Player", null);
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_UP. Returning true consumes every touch event on the mini player.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int id = 0;
            // With no katha recorded, the parent katha id is resolved through Realm from the
            // current track, the same way as in onTrackChange.
            if (PlaybackManager.getInstance().getKatha() == null) {
                Track currentTrack = PlaybackManager.getInstance().getTrack();
                Realm realm = Realm.getInstance(realmConfig);
                // Get parent playlist
                Playlist parentPlaylist = realm
                        .where(Playlist.class)
                        .equalTo("tracks.id", currentTrack.getId())
                        .findFirst();
                // Get parent katha
                Katha parentKatha = realm
                        .where(Katha.class)
                        .equalTo("playlists.id", parentPlaylist.getId())
                        .findFirst();
                id = parentKatha.getId();
                realm.close();
            } else
                id = PlaybackManager.getInstance().getKatha().getId();

            Intent playerIntent = new Intent(mContext, PlayerActivity.class);
            playerIntent.putExtra(PlayerActivity.EXTRA_BUNDLE_KATHA_ID, id);
            startActivity(playerIntent);
        }
        return true;
    }

    @Override
    public void onShake() {
        Superlytics.trackEvent("Device_Shaken", null);
        // An existing web view is shown unless it is already visible. Otherwise a fresh ad is
        // fetched and loaded without the AdEvaluator check or the isLoadingStarted guard.
        if (Session.mWebView != null) {
            if (!Session.isShowing) {
                WebActivity.show(getApplicationContext());
            }
        } else {
            new GetAdsJson(this) {
                @Override
                protected void onPostExecute(String adJsonString) {
                    super.onPostExecute(adJsonString);
                    Ad ad = new Ad().parse(adJsonString);
                    WebActivity.load(ad.getUrl(), getApplicationContext());
                }
            }.execute();
        }
    }

    private void requestAppPermissions() {
        // No request is made below Lollipop or when both storage permissions are already granted.
        // The request code is 1, and its result arrives through the permissions callback rather
        // than onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (Util.hasReadPermissions(this)
                && Util.hasWritePermissions(this)) {
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onBackPressed() {
        // The task is moved to the background instead of finishing the activity, so playback state
        // and this screen survive.
        moveTaskToBack(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here; repeated key events go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onDestroy() {
        // Playback is paused and then stopped only if it is currently playing.
        if (PlaybackManager.getInstance().isPlaying()) {
            PlaybackManager.getInstance().pause();
            PlaybackManager.getInstance().stop();
        }
        // The dismiss action is sent to PlayerService whether or not anything was playing.
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        intent.putExtra("action", ACTION_DISMISS);
        startService(intent);
        super.onDestroy();
    }

}
