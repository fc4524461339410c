/*
 * A process-wide singleton that plays Realm Track objects through one MediaPlayer, fetching each
 * one with DownloadManager before it plays it from local storage. Choosing a track through
 * playPlaylist, nextTrack, prevTrack or the playlist jumps ends in downloadTrack. That method
 * either plays the stored file or starts or watches a download, and a Handler polls the download
 * each second and calls play when it succeeds. A second Handler message sends progress to the
 * registered listeners every 100 ms. setContext has to run before any call that uses the context,
 * preferences, DownloadManager or AudioManager. Audio focus changes pause the player, lower its
 * volume or resume it.
 */
package com.ixvovex.kathasggs.data;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ixvovex.kathasggs.activity.PlayerService;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Playlist;
import com.ixvovex.kathasggs.model.Track;

import io.realm.RealmList;

import java.util.ArrayList;

public class PlaybackManager implements Handler.Callback, MediaPlayer.OnCompletionListener {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PlaybackManager instance;
    /**
     * Focus states stored in mCurrentAudioFocusState; configurePlayerState turns them into a
     * pause, a volume of VOLUME_DUCK or a volume of VOLUME_NORMAL.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;
    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;
    /**
     * Message codes for mHandler: progress messages repeat every 100 ms while listeners exist, and
     * download messages repeat every 1000 ms while a download is pending or running.
     */
    final int HANDLER_UPDATE_PROGRESS = 1;
    final int HANDLER_DOWNLOAD_PROGRESS = 2;

    private MediaPlayer mPlayer;
    private DownloadManager mDownloadManager;
    private SharedPreferences mSP;

    /**
     * True while the current track's download is pending or running; canPlay returns false during
     * that time.
     */
    private boolean isDownloading;
    /**
     * DownloadManager id of the current track's download, read from preferences under the track's
     * file name; a missing entry gives -1.
     */
    private long mDownloadedId;

    private Track mTrack;
    private RealmList<Track> mTrackList;
    /**
     * Position of mTrack in mTrackList, used by the next and previous checks; it is -1 until a
     * list index is set.
     */
    private int mIndex = -1;
    private Katha mKatha;
    /**
     * Path prepared in the player; null means nothing is loaded, and canPlay treats that as not
     * playable.
     */
    private String mPath;

    private Context context;

    private ArrayList<OnPlayCallBackListener> listeners = new ArrayList<>();
    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that first creates the
     * instance.
     */
    private Handler mHandler = new Handler(this);
    /**
     * Set by setTrackId so that the next play seeks to the saved position; play and playPlaylist
     * clear it.
     */
    private boolean isFirstTrack = false;

    /**
     * Audio Focus
     */
    private AudioManager mAudioManager;
    private int mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
    /**
     * Set when a transient focus loss pauses active playback, so that configurePlayerState
     * restarts it when focus comes back.
     */
    private boolean mPlayOnFocusGain;

    public interface OnPlayCallBackListener {
        void onTrackChange();
        void onProgressUpdate();
        void onDownloadStatusChange(long downloadId);
    }

    public static PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }
        return instance;
    }

    public PlaybackManager() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
    }

    /**
     * A listener that is already registered is not added twice; if audio is playing, the progress
     * loop is started so the new listener gets updates.
     */
    public void setOnPlayCallBackListener(OnPlayCallBackListener callBack) {
        if (callBack != null && !listeners.contains(callBack))
            listeners.add(callBack);

        if (isPlaying())
            mHandler.sendEmptyMessage(HANDLER_UPDATE_PROGRESS);
    }

    /**
     * When the last listener leaves, pending progress messages are dropped; handleMessage also
     * stops rescheduling once the list is empty.
     */
    public void removePlayCallBackListener(OnPlayCallBackListener callBack) {
        if (callBack != null)
            listeners.remove(callBack);

        if (listeners.size() == 0)
            mHandler.removeMessages(HANDLER_UPDATE_PROGRESS);
    }

    /**
     * Sets mIndex to the position of the track whose id equals trackId; if no track matches,
     * mIndex keeps its earlier value.
     */
    public void setTrackList(RealmList<Track> trackList, int trackId) {
        mTrackList = trackList;
        for (int i = 0; i < mTrackList.size(); i++) {
            if (trackId == mTrackList.get(i).getId()) {
                mIndex = i;
                break;
            }
        }
    }

    /**
     * Leaves mIndex as it is, so the caller must keep it consistent with the new list.
     */
    public void setTrackList(RealmList<Track> trackList) {
        mTrackList = trackList;
    }

    /**
     * Must run before start, pause, downloadTrack and the focus helpers, since they use the
     * services and preferences stored here.
     */
    public void setContext(Context context) {
        this.context = context;
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mSP = PreferenceManager.getDefaultSharedPreferences(context);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public Track getTrack() {
        return mTrack;
    }

    public Katha getKatha() {
        return mKatha;
    }

    public long getDownloadId() {
        return mDownloadedId;
    }

    /**
     * Only records the track and katha; the first play after this resumes from the position saved
     * by pause.
     */
    public void setTrackId(Track track, Katha katha) {
        mTrack = track;
        mKatha = katha;
        isFirstTrack = true;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void start() {
        Intent intent = new Intent(context, PlayerService.class);
        intent.putExtra(PlayerService.EXTRA_BUNDLE_IS_FOREGROUND, true);
        context.startService(intent);

        // Focus is requested but playback starts whether or not it is granted, so no resume is
        // left pending for a later focus gain.
        if (canPlay()) {
            mPlayOnFocusGain = false;
            tryToGetAudioFocus();

            mPlayer.start();
            // Prefetches the following track, but only requests it again when its earlier download
            // failed.
            downloadNext();
        }
        if (isPlaying()) {
            mHandler.sendEmptyMessage(HANDLER_UPDATE_PROGRESS);
        }

        for (OnPlayCallBackListener listener : listeners)
            if (listener != null)
                listener.onTrackChange();
    }

    /**
     * Requires mTrackList to be set and index to be valid in it. Picking a different track than
     * mTrack pauses the player, switches to the new track and loads it. Picking the same track, or
     * calling this with no current track, toggles play and pause when a file is prepared, and
     * otherwise loads the track. Example: mTrack has id 5, list item 2 has id 5, and the player is
     * playing, so the call pauses.
     */
    public void playPlaylist(int index) {
        mIndex = index;
        isFirstTrack = false;
        if (mTrack != null && mTrack.getId() != mTrackList.get(mIndex).getId()) {
            pause();
            mTrack = mTrackList.get(mIndex);

            downloadTrack();
        } else {
            if (canPlay()) {
                if (isPlaying())
                    pause();
                else
                    start();
            } else {
                mTrack = mTrackList.get(mIndex);

                downloadTrack();
            }
        }
    }

    /**
     * Saves the position for this track id, and play later seeks to it when isFirstTrack is set.
     * Listeners are notified and PlayerService is sent an intent with an action code even when
     * nothing was prepared.
     */
    public void pause() {
        try {
            if (canPlay()) {
                mPlayer.pause();
                Pref.saveDuration(context, mTrack.getId(), mPlayer.getCurrentPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (OnPlayCallBackListener listener : listeners)
            if (listener != null)
                listener.onTrackChange();

        Intent intent = new Intent(context, PlayerService.class);
        intent.putExtra("action", 6);
        context.startService(intent);

        mHandler.removeMessages(HANDLER_UPDATE_PROGRESS);
    }

    /**
     * Clearing mPath makes canPlay false until setDataSource succeeds again.
     */
    public void reset() {
        mPlayer.reset();
        mPath = null;
    }

    public void stop() {
        giveUpAudioFocus();
        mPlayer.stop();
    }

    public boolean canPlay() {
        return mPlayer != null && mPath != null && !isDownloading;
    }

    /**
     * Prepares the player synchronously on the calling thread; any failure leaves mPath null, so
     * canPlay stays false.
     */
    public void setDataSource(String path) {
        try {
            mPlayer.reset();
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPath = path;
        } catch (Exception e) {
            e.printStackTrace();
            mPath = null;
        }
    }

    /**
     * Ignored while no file is prepared or a download is in progress.
     */
    public void seekTo(int pos) {
        if (canPlay())
            mPlayer.seekTo(pos);
    }

    public boolean isPlaying() {
        if (mPlayer == null)
            return false;
        else
            return mPlayer.isPlaying();
    }

    /**
     * Returns 0 while nothing is playable, so progress views show the start rather than a stale
     * position.
     */
    public int getCurrentPosition() {
        if (canPlay())
            return mPlayer.getCurrentPosition();
        else
            return 0;
    }

    public int getDuration() {
        if (canPlay())
            return mPlayer.getDuration();
        else
            return 0;
    }

    /**
     * Moves to the next track in the list, resets the player, records the track as the katha's
     * last track, and returns the status from downloadTrack. At the end of the list it moves on to
     * the first track of the next playlist, but that branch always returns -1. mKatha must have
     * been set.
     */
    public int nextTrack(){
        if (hasNext()){
            mTrack = mTrackList.get(++mIndex);
            reset();
            Track.saveTrack(context, mKatha.getId(), mTrack.getId());
            return downloadTrack();
        } else {
            nextPlayList();
        }
        return -1;
    }

    /**
     * Example: with 3 tracks and mIndex 2, the next index 3 is not below 3, so this returns false.
     */
    public boolean hasNext(){
        if (mTrackList != null && mIndex+1 < mTrackList.size() && mTrackList.size() > 0){
            return true;
        } else
            return false;
    }

    /**
     * Mirrors nextTrack: at index 0 it moves to the last track of the previous playlist and
     * returns -1.
     */
    public int prevTrack(){
        if ((mIndex-1) > -1 && mTrackList != null && mTrackList.size() > 0){
            mTrack = mTrackList.get(--mIndex);
            reset();
            Track.saveTrack(context, mKatha.getId(), mTrack.getId());
            return downloadTrack();
        } else {
            prevPlayList();
        }

        return -1;
    }

    public boolean hasPrev(){
        if ((mIndex-1) > -1 && mTrackList != null && mTrackList.size() > 0){
            return true;
        } else
            return false;
    }

    /**
     * Finds the current playlist among the katha's playlists by id; if none matches, index stays 0
     * and the second playlist is used. Example: with playlists A, B and C and the current track in
     * B, the first track of C is loaded. It returns -1 without changing anything when the current
     * playlist is the last one or the next playlist is empty.
     */
    public int nextPlayList(){
        Playlist currentPlayList = DataManager.getInstance(context).findPlayListByTrack(mTrack);
        RealmList<Playlist> realmList = mKatha.getPlaylists();
        int index = 0;
        for (int i = 0; i< realmList.size(); i++){
            if (realmList.get(i).getId() == currentPlayList.getId()) {
                index = i;
                break;
            }
        }

        if ((index+1) < realmList.size()) {

            Playlist playlist = realmList.get(index + 1);

            if (playlist != null && playlist.getTracks().size() > 0){
                mTrack = playlist.getTracks().get(0);
                reset();
                Track.saveTrack(context, mKatha.getId(), mTrack.getId());

                setTrackList(playlist.getTracks(), mTrack.getId());
                return downloadTrack();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Uses the last track of the previous playlist. If the current playlist is not found, index
     * stays 0 and the call returns -1.
     */
    public int prevPlayList(){
        Playlist currentPlayList = DataManager.getInstance(context).findPlayListByTrack(mTrack);
        RealmList<Playlist> realmList = mKatha.getPlaylists();
        int index = 0;
        for (int i = 0; i< realmList.size(); i++){
            if (realmList.get(i).getId() == currentPlayList.getId()) {
                index = i;
                break;
            }
        }

        if ((index-1) > -1) {

            Playlist playlist = realmList.get(index - 1);

            if (playlist != null && playlist.getTracks().size() > 0){
                RealmList<Track> trackList = playlist.getTracks();
                mTrack = trackList.get(trackList.size()-1);
                reset();
                Track.saveTrack(context, mKatha.getId(), mTrack.getId());

                setTrackList(playlist.getTracks(), mTrack.getId());
                return downloadTrack();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Jumps 15000 ms forward or back, and only while audio is actually playing.
     */
    public void seekToPlay(boolean forward){
        if (!canPlay())
            return;
        if (isPlaying()){
            if (forward) {
                seekTo(getCurrentPosition() + 15000);
            } else {
                seekTo(getCurrentPosition() - 15000);
            }
        }
    }

    /**
     * Returning false lets the Handler run its own handleMessage too, which a plain Handler leaves
     * empty.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int downloadingStatus;
        switch (msg.what) {
            case HANDLER_UPDATE_PROGRESS:
                if (listeners.size() > 0) {
                    for (OnPlayCallBackListener listener : listeners)
                        if (listener != null)
                            listener.onProgressUpdate();
                    // Reschedules itself, so updates continue until the listener list is empty or
                    // pause removes the message.
                    mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_PROGRESS, 100);
                }
                break;

            case HANDLER_DOWNLOAD_PROGRESS:
                // Polls every second while pending or running; any other status, including failed
                // or paused, ends polling and tells the listeners the track is no longer downloading.
                downloadingStatus = Downloader.getStatus(mDownloadManager, mDownloadedId);
                if (downloadingStatus == DownloadManager.STATUS_PENDING || downloadingStatus == DownloadManager.STATUS_RUNNING) {
                    isDownloading = true;
                    for (OnPlayCallBackListener listener : listeners)
                        if (listener != null)
                            listener.onDownloadStatusChange(mDownloadedId);
                    mHandler.sendEmptyMessageDelayed(HANDLER_DOWNLOAD_PROGRESS, 1000);
                } else if (downloadingStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    isDownloading = false;
                    mHandler.removeMessages(HANDLER_DOWNLOAD_PROGRESS);
                    // Plays the file that has just finished downloading.
                    play();

                    for (OnPlayCallBackListener listener : listeners)
                        if (listener != null)
                            listener.onTrackChange();
                } else {
                    isDownloading = false;
                    for (OnPlayCallBackListener listener : listeners)
                        if (listener != null)
                            listener.onTrackChange();
                }
                break;
        }
        return false;
    }

    /**
     * Checks the stored download for the current track and acts on its status. Running: marks the
     * track as downloading, starts polling and clears the player. Paused: returns at once.
     * Pending: starts a new request, stores the new id and polls. Any other status: plays the
     * local file, or downloads it if the file is missing. The return value is the status found
     * before any new request.
     */
    public int downloadTrack() {
        mDownloadedId = mSP.getLong(Track.getFileName(mTrack.getDownloadURL()), -1);
        int downloadingStatus = Downloader.getStatus(mDownloadManager, mDownloadedId);

        if (downloadingStatus == DownloadManager.STATUS_RUNNING) {
            isDownloading = true;
            mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_PROGRESS);

            reset();

            for (OnPlayCallBackListener listener : listeners)
                if (listener != null)
                    listener.onTrackChange();
        } else if (downloadingStatus == DownloadManager.STATUS_PAUSED) {
            return downloadingStatus;
        } else if (downloadingStatus == DownloadManager.STATUS_PENDING) {
            if (Util.hasReadPermissions(context) && Util.hasWritePermissions(context)) {
                isDownloading = true;
                mDownloadedId = Downloader.downloadSong(context, mTrack);
                // The id is stored under the track's file name so that later calls to this method
                // and to downloadNext can find it; commit writes synchronously.
                mSP.edit().putLong(Track.getFileName(mTrack.getDownloadURL()), mDownloadedId).commit();
                mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_PROGRESS);

                reset();

                for (OnPlayCallBackListener listener : listeners)
                    if (listener != null)
                        listener.onTrackChange();
            } else {
                // Without both storage permissions nothing is requested, and isDownloading keeps
                // its earlier value.
                Toast.makeText(context, "Unable to download track. Please grant permission to allow access to storage.", Toast.LENGTH_LONG).show();
            }
        } else {
            if (play()) {
                return downloadingStatus;
            } else {
                if (Util.hasReadPermissions(context) && Util.hasWritePermissions(context)) {
                    isDownloading = true;
                    mDownloadedId = Downloader.downloadSong(context, mTrack);
                    mSP.edit().putLong(Track.getFileName(mTrack.getDownloadURL()), mDownloadedId).commit();
                    mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_PROGRESS);

                    reset();

                    for (OnPlayCallBackListener listener : listeners)
                        if (listener != null)
                            listener.onTrackChange();
                } else {
                    Toast.makeText(context, "Unable to download track. Please grant permission to allow access to storage.", Toast.LENGTH_LONG).show();
                }
            }
        }
        return downloadingStatus;
    }

    /**
     * Looks only at the next track in the current list and never at the next playlist.
     */
    private void downloadNext() {
        int index = mIndex + 1;
        if (mTrackList != null && index < mTrackList.size() && mTrackList.size() > 0) {
            Track track = mTrackList.get(index);
            long downloadedId = mSP.getLong(Track.getFileName(track.getDownloadURL()), -1);
            int status = Downloader.getStatus(mDownloadManager, downloadedId);
            if (status == DownloadManager.STATUS_FAILED) {
                if (Util.hasReadPermissions(context) && Util.hasWritePermissions(context)) {
                    downloadedId = Downloader.downloadSong(context, track);
                    mSP.edit().putLong(Track.getFileName(track.getDownloadURL()), downloadedId).commit();
                } else {
                    Toast.makeText(context, "Unable to download track. Please grant permission to allow access to storage.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns null at the end of the list, even when a later playlist has tracks.
     */
    public Track getNextTrack() {
        int index = mIndex + 1;
        if (mTrackList != null && index < mTrackList.size() && mTrackList.size() > 0){
            return mTrackList.get(index);
        } else
            return null;
    }

    /**
     * Returns false only when the track's file does not exist locally, which makes downloadTrack
     * fetch it. If audio is already playing, it returns true without loading anything. Otherwise
     * it prepares the file, seeks to the saved position for a first track, and starts.
     */
    private boolean play() {
        mHandler.removeMessages(HANDLER_DOWNLOAD_PROGRESS);
        if (FileManager.isExist(mTrack)) {
            isDownloading = false;
            if (!isPlaying()) {
                setDataSource(FileManager.getTrackPath(Track.getFileName(mTrack.getDownloadURL())));
                if(isFirstTrack){
                    seekTo(Pref.getSaveDuration(context, mTrack.getId()));
                }
                isFirstTrack = false;
                start();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plays the next track automatically when one ends, moving into the next playlist after the
     * last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        nextTrack();
    }

    /**
     * A refusal is recorded as no focus, but start still plays.
     */
    private void tryToGetAudioFocus() {
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager
                .STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mCurrentAudioFocusState = AUDIO_FOCUSED;
        } else {
            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * The state changes only if the system confirms that focus was given up.
     */
    private void giveUpAudioFocus() {
        if (mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * With no focus the player pauses, which also saves the position. With duckable loss it plays
     * at 0.2 volume, and with focus at full volume. When focus returns after a transient loss that
     * paused playback, it starts again.
     */
    private void configurePlayerState() {
        if (mCurrentAudioFocusState == AUDIO_NO_FOCUS_NO_DUCK) {
            pause();

        } else {
            if (mCurrentAudioFocusState == AUDIO_NO_FOCUS_CAN_DUCK) {
                mPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK);
            } else {
                mPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
            }

            if (mPlayOnFocusGain) {
                start();
                mPlayOnFocusGain = false;
            }
        }
    }

    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mCurrentAudioFocusState = AUDIO_FOCUSED;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    mCurrentAudioFocusState = AUDIO_NO_FOCUS_CAN_DUCK;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                    // Remembers whether audio was playing, so the next focus gain restarts it; a
                    // permanent loss does not set this.
                    mPlayOnFocusGain = mPlayer != null && canPlay() && isPlaying();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                    break;
            }

            if (mPlayer != null) {
                configurePlayerState();
            }
        }
    };
}
