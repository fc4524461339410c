/*
 * Shows a playlist's tracks with each row's download state and a playing indicator, and handles
 * clicks on each row's play, delete and stop-download views. Two arrays indexed by list position,
 * currentProgress and fileExist, hold each row's download progress and icon visibility. A
 * background thread fills them by polling DownloadManager about once a second for the ids in
 * mDownloadIds, then posts notifyDataSetChanged through mHandler. runWorker first seeds
 * mDownloadIds from downloads already active, and addQueue starts the poller on demand.
 * clearWorkers stops polling and unregisters from PlaybackManager, whose track changes call
 * onTrackChange.
 */
package com.ixvovex.kathasggs.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.data.Downloader;
import com.ixvovex.kathasggs.data.EqualizerView;
import com.ixvovex.kathasggs.data.FileManager;
import com.ixvovex.kathasggs.data.PlaybackManager;
import com.ixvovex.kathasggs.data.Pref;
import com.ixvovex.kathasggs.data.Superlytics;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Playlist;
import com.ixvovex.kathasggs.model.Track;
import com.ixvovex.kathasggs.utils.SwipeListView;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PlayListAdapter extends ArrayAdapter<Track> implements PlaybackManager.OnPlayCallBackListener, View.OnClickListener {

    private final DownloadManager mDownloadManager;
    private SwipeListView mListView;
    private List<Track> mList;
    private int mKathaId;
    private Context mContext;
    /**
     * Maps list position to DownloadManager id; a concurrent map because the poller thread removes
     * entries through its iterator while the UI thread adds and removes them.
     */
    private ConcurrentHashMap<Integer, Long> mDownloadIds = new ConcurrentHashMap<>();
    /**
     * Per-position progress: 0 hides the progress view, 1 to 100 is the shown percentage. 1 also
     * marks a queued download, a download at zero progress, or one that ended without success.
     */
    private int[] currentProgress;
    /**
     * Per-position visibility constant for the row's image view: GONE once the file exists or is
     * downloading, VISIBLE otherwise. Both arrays are sized at construction, so the track list
     * must not change size afterwards.
     */
    private int[] fileExist;
    /**
     * Loop flag for the poller thread; clearWorkers clears it so the loop ends after its current
     * pass.
     */
    private boolean isRunning;
    private Handler mHandler;
    private Katha mKatha;
    /**
     * Playlist set through setTempPlaylist and used for the next row tap only, then cleared.
     */
    private Playlist mTempList;

    /**
     * Each pass polls, sleeps one second, then posts a refresh so views are only touched on
     * mHandler's thread.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            while (isRunning) {
                pollDownloads();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    };

    public PlayListAdapter(Context context, int resource, List<Track> objects, int kathaId, SwipeListView listView) {
        super(context, resource, objects);
        this.mListView = listView;
        this.mKathaId = kathaId;
        this.mList = objects;
        this.mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Created on the constructing thread, so posted refreshes run on that thread's looper.
        mHandler = new Handler();
        currentProgress = new int[mList.size()];
        fileExist = new int[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            // The image view is hidden for tracks whose file is already stored and shown for the
            // rest.
            fileExist[i] = FileManager.isExist(mList.get(i)) ?
                    View.GONE : View.VISIBLE;
        }

        Realm realm = Realm.getInstance(mContext);
        // Looked up once and passed to PlaybackManager.setTrackId on each play.
        mKatha = realm.where(Katha.class).equalTo("id", mKathaId).findFirst();
        // Registers for track-change callbacks; clearWorkers removes this registration.
        PlaybackManager.getInstance().setOnPlayCallBackListener(this);
    }

    @Override
    public void onClick(View v) {
        // getView tags every clickable view with its row position.
        int position = Integer.parseInt(v.getTag().toString());
        Track track = getItem(position);
        SharedPreferences prefs = Pref.getPref(mContext);
        // Download ids are stored in preferences under the track's file name; -1 means none was
        // stored.
        long downId = prefs.getLong(Track.getFileName(track.getDownloadURL()), -1);

        switch (v.getId()) {
            case R.id.btn_delete:
            // Delete and stop-download share one path: remove the download, reset the row, and
            // delete any local file. Stopping also sets RESULT_OK with the track id on the host,
            // which requires mContext to be an Activity.
            case R.id.rl_progress:
                if(v.getId()  == R.id.rl_progress){
                    Intent intent = new Intent();
                    intent.putExtra("id",track.getId());
                    ((Activity)mContext).setResult(Activity.RESULT_OK,intent);
                }
                mDownloadManager.remove(downId);
                fileExist[position] = View.VISIBLE;
                currentProgress[position] = 0;
                notifyDataSetChanged();
                // Closes any swiped-open row so its delete button does not stay showing.
                mListView.closeOpenedItems();
                mDownloadIds.remove(position);
                File file = FileManager.getTrackFile(Track.getFileName(track.getDownloadURL()));
                if (file.exists()) {
                    file.delete();
                }
                if(v.getId()  == R.id.rl_progress){
                    Superlytics.trackEvent("Playlist_Stop_Download", null);
                }else{
                    Superlytics.trackEvent("Playlist_Delete_Track", null);
                }
                break;
            case R.id.ll_child:
                PlaybackManager manager = PlaybackManager.getInstance();
                // The track list is replaced from a pending temp playlist first. Otherwise it is
                // reloaded from the playlist containing this track when the manager has no katha
                // or a different katha. For the same katha the current list is kept.
                if (mTempList != null) {
                    manager.setTrackList(mTempList.getTracks(), track.getId());
                    mTempList = null;
                } else if (manager.getKatha() == null ||
                        (manager.getKatha() != null && manager.getKatha().getId() != mKathaId)) {
                    Realm realm = Realm.getInstance(mContext);
                    Playlist playlist = realm.where(Playlist.class).equalTo("tracks.id", track.getId()).findFirst();
                    RealmList<Track> tracks = playlist.getTracks();
                    manager.setTrackList(tracks, track.getId());
                }
                manager.playPlaylist(position);
                manager.setTrackId(track, mKatha);
                Track.saveTrack(mContext, mKathaId, track.getId());
                // A track with no stored id, or whose download failed, is queued for polling using
                // the id read again from preferences after playback started.
                if (downId == -1 || Downloader.getStatus(mDownloadManager, downId) == DownloadManager.STATUS_FAILED) {
                    addQueue(position, prefs.getLong(Track.getFileName(track.getDownloadURL()), -1));
                    Superlytics.trackEvent("Playlist_Start_Download", null);
                } else {
                    Superlytics.trackEvent("Playlist_Select_Track", null);
                }
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.activity_playlist_row, parent, false);
            viewHolder.title = convertView.findViewById(R.id.tv_playlist_title);
            viewHolder.index = convertView.findViewById(R.id.tv_playlist_index);
            viewHolder.duration = convertView.findViewById(R.id.tv_playlist_duration);
            viewHolder.ivImage = convertView.findViewById(R.id.image);
            viewHolder.rlProgress = convertView.findViewById(R.id.rl_progress);
            viewHolder.progressBar = convertView.findViewById(R.id.pb_progress);
            viewHolder.ivPlaying = convertView.findViewById(R.id.iv_visulizer);
            viewHolder.btnDelete = convertView.findViewById(R.id.btn_delete);
            viewHolder.llChild = convertView.findViewById(R.id.ll_child);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Track track = mList.get(position);

        viewHolder.title.setText(track.getTitle());
        viewHolder.index.setText("" + (position + 1));
        viewHolder.duration.setText(track.getPlaybackTime());
        viewHolder.ivImage.setVisibility(fileExist[position]);
        // A nonzero progress shows the progress view and locks swiping for the row.
        viewHolder.rlProgress.setVisibility((currentProgress[position] > 0) ? View.VISIBLE : View.GONE);
        mListView.lockUnlockItem(currentProgress[position] > 0, position);
        viewHolder.progressBar.setProgress(currentProgress[position]);
        viewHolder.rlProgress.setOnClickListener(this);
        viewHolder.rlProgress.setTag(position);
        viewHolder.btnDelete.setOnClickListener(this);
        viewHolder.btnDelete.setTag(position);
        viewHolder.llChild.setTag(position);
        viewHolder.llChild.setOnClickListener(this);
        Track playingTrack = PlaybackManager.getInstance().getTrack();
        // The playing track shows the equalizer instead of its number and stays locked. Other rows
        // are unlocked only when no download is in progress, so they do not undo the lock set
        // above.
        if (playingTrack != null && playingTrack.getId() == track.getId()
                && PlaybackManager.getInstance().isPlaying()) {
            viewHolder.index.setVisibility(View.GONE);
            viewHolder.ivPlaying.setVisibility(View.VISIBLE);
            viewHolder.ivPlaying.animateBars();
            mListView.lockUnlockItem(true, position);
        } else {
            viewHolder.index.setVisibility(View.VISIBLE);
            viewHolder.ivPlaying.setVisibility(View.GONE);
            viewHolder.ivPlaying.stopBars();
            if (currentProgress[position] == 0) {
                mListView.lockUnlockItem(false, position);
            }
        }
        return convertView;
    }

    /**
     * loadList runs before the thread starts so the first poll already covers downloads begun
     * earlier.
     */
    public void runWorker() {
        loadList();
        isRunning = true;
        new Thread(runnable).start();
    }

    /**
     * Marks the row as downloading with progress 1, so its progress view appears before the first
     * poll.
     */
    public void addQueue(int position, long downloadID) {
        mDownloadIds.put(position, downloadID);
        fileExist[position] = View.GONE;
        currentProgress[position] = 1;
        notifyDataSetChanged();
        // The worker thread is started only when no poller is running, so one poller serves all
        // queued downloads.
        if (!isRunning) {
            isRunning = true;
            new Thread(runnable).start();
        }
    }


    public void setTempPlaylist(Playlist playlist) {
        mTempList = playlist;
    }

    public static class ViewHolder {
        TextView title;
        TextView index;
        TextView duration;
        ImageView ivImage;
        EqualizerView ivPlaying;
        View rlProgress;
        ProgressBar progressBar;
        View btnDelete;
        View llChild;
    }

    /**
     * Matches running, paused or pending downloads to tracks by comparing the file name from the
     * local path with each track's download-URL file name. The first matching row is taken. Errors
     * are printed and the list keeps its current state.
     */
    private void loadList() {
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED
                    | DownloadManager.STATUS_PENDING);
            Cursor cursor = mDownloadManager.query(query);
            while (cursor.moveToNext()) {
                int fileNameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                String fileName = Track.getFileName(cursor.getString(fileNameIndex));
                for (int i = 0; i < mList.size(); i++) {
                    if (Track.getFileName(mList.get(i).getDownloadURL()).equals(fileName)) {
                        mDownloadIds.put(i, cursor.getLong(idIndex));
                        fileExist[i] = View.GONE;
                        currentProgress[i] = 1;
                        break;
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each queued id is queried on its own. Progress is downloaded bytes times 100 over total,
     * e.g. 2,500,000 of 10,000,000 gives 25.
     */
    private void pollDownloads() {
        try {
            for (Iterator<Integer> i = mDownloadIds.keySet().iterator(); i.hasNext(); ) {
                Integer key = i.next();
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(mDownloadIds.get(key));
                Cursor cursor = mDownloadManager.query(query);
                if (cursor.moveToNext()) {
                    int totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int soFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long totalBytes = cursor.getInt(totalSizeIndex);
                    long downloadedBytes = cursor.getInt(soFarIndex);
                    int progress = (int) ((downloadedBytes * 100.0) / totalBytes);
                    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        case DownloadManager.STATUS_RUNNING:
                        case DownloadManager.STATUS_PENDING:
                            fileExist[key] = View.GONE;
                            currentProgress[key] = progress;
                            // A zero result is raised to 1, because 0 would hide the progress view
                            // of a download that is still active.
                            if (progress == 0) {
                                currentProgress[key] = 1;
                            }
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            currentProgress[key] = progress;
                            if (progress == 0) {
                                currentProgress[key] = 1;
                            }
                            fileExist[key] = View.GONE;
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // Removing through the iterator drops finished ids from the map while
                            // the loop is walking it.
                            i.remove();
                            currentProgress[key] = 0;
                            fileExist[key] = View.GONE;
                            break;
                        // Any other status ends polling for that id but leaves progress at 1, so
                        // its progress view stays visible.
                        default:
                            i.remove();
                            currentProgress[key] = 1;
                            break;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the loop, drops all queued ids, discards refreshes not yet run, and unregisters from
     * playback callbacks.
     */
    public void clearWorkers() {
        isRunning = false;
        mDownloadIds.clear();
        mHandler.removeCallbacksAndMessages(null);
        PlaybackManager.getInstance().removePlayCallBackListener(this);
    }


    /**
     * When the next track's stored download is pending or running, its row is found by file name
     * and queued so its progress shows. The list is refreshed either way to move the playing
     * indicator.
     */
    @Override
    public void onTrackChange() {
        Track track = PlaybackManager.getInstance().getNextTrack();
        if (track != null) {
            SharedPreferences prefs = Pref.getPref(mContext);
            long downId = prefs.getLong(Track.getFileName(track.getDownloadURL()), -1);
            int status = Downloader.getStatus(mDownloadManager, downId);
            if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                for (int i = 0; i < mList.size(); i++) {
                    if (Track.getFileName(mList.get(i).getDownloadURL()).equals(Track.getFileName(track.getDownloadURL()))) {
                        addQueue(i, downId);
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onProgressUpdate() {

    }

    @Override
    public void onDownloadStatusChange(long downloadID) {

    }

}
