/*
 * Runs a started service that keeps an ongoing media-control notification with a custom remote
 * view and acts on its button taps. Each button sends an intent back to this service with an
 * "action" int extra, and onStartCommand maps that value to a PlaybackManager call (seek, start or
 * pause) or to tearing the service down. setNotification builds the notification and
 * mBigRemoteView once and promotes the service to the foreground. Later calls change that same
 * remote view and re-post it with notify under one ID. updateView fills the text by looking up, in
 * Realm, the playlist and katha that hold PlaybackManager's current track.
 */
package com.ixvovex.kathasggs.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.data.PlaybackManager;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Playlist;
import com.ixvovex.kathasggs.model.Track;

import io.realm.Realm;

public class PlayerService extends Service {

	/**
	 * Each action code is both the "action" extra value and the request code of its service
	 * PendingIntent. The intents differ only in extras, which PendingIntent matching ignores, so
	 * distinct request codes keep the four PendingIntents from replacing one another.
	 */
	private int ACTION_PLAY_PAUSE = 2;
	private int ACTION_PAUSE = 6;
	private int ACTION_NEXT = 3;
	private int ACTION_PREV = 4;
	private int ACTION_DISMISS = 5;

	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private RemoteViews mBigRemoteView;
	
	/**
	 * Used both to register the channel and to build the notification on API 26+, so the two must
	 * match.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "com.ixvovex.kathasggs";
	
	/**
	 * When this extra is true, onStartCommand builds the notification and refreshes its content,
	 * ahead of any "action" check.
	 */
	public static final String EXTRA_BUNDLE_IS_FOREGROUND = "is_forground";

	/**
	 * One ID is shared by startForeground, notify and cancel, so every update replaces the same
	 * notification.
	 */
	private static final int ONGOING_NOTIFICATION_ID = 23;

	
	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26, and the channel must be registered before
		// a notification is posted to it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent does nothing, and the service is left as it is.
		if (intent != null) {
			if (intent.getBooleanExtra(EXTRA_BUNDLE_IS_FOREGROUND, false)) {
				setNotification();
				updateView();

			} else if (intent.getIntExtra("action", 0) == ACTION_NEXT) {
				// Skips to the next track; the notification is not refreshed here.
				PlaybackManager.getInstance().seekToPlay(true);

			} else if (intent.getIntExtra("action", 0) == ACTION_PLAY_PAUSE) {
				// Makes sure mBigRemoteView exists before it is changed below; after the first
				// call this returns at once.
				setNotification();
				// When canPlay is false, nothing is toggled and the notification is not re-posted.
				if (PlaybackManager.getInstance().canPlay()) {
					if (PlaybackManager.getInstance().isPlaying()) {
						PlaybackManager.getInstance().pause();
						mBigRemoteView.setImageViewResource(R.id.btn_play_pause, R.drawable.play_button);
					} else {
						PlaybackManager.getInstance().start();
						mBigRemoteView.setImageViewResource(R.id.btn_play_pause, R.drawable.pause_button);
					}

					// RemoteViews changes reach the shown notification only when it is posted
					// again under the same ID.
					mNotificationManager.notify(ONGOING_NOTIFICATION_ID, mNotification);
				}
				
			} else if (intent.getIntExtra("action", 0) == ACTION_PAUSE) {
				setNotification();
				updateView();
				
				// Forces the play icon even though updateView has just set the icon from
				// isPlaying, then posts again.
				mBigRemoteView.setImageViewResource(R.id.btn_play_pause, R.drawable.play_button);
				mNotificationManager.notify(ONGOING_NOTIFICATION_ID, mNotification);
				

			} else if (intent.getIntExtra("action", 0) == ACTION_PREV) {
				PlaybackManager.getInstance().seekToPlay(false);
				
			} else {
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ONGOING_NOTIFICATION_ID);
				// This branch handles ACTION_DISMISS and also any other value, including a missing
				// "action" extra, which reads as 0.
				stopForeground(true);
				stopSelf();
			}
		}
		// The system will not restart the service on its own after it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Finds the first Playlist whose tracks include the current track's id, then the first Katha
	 * whose playlists include that playlist. Text is read before realm.close because Realm objects
	 * cannot be used after their instance is closed.
	 */
	private void updateView() {
		Realm realm = Realm.getInstance(this);

		Track track = PlaybackManager.getInstance().getTrack();
		Playlist playList = realm.where(Playlist.class).equalTo("tracks.id", track.getId()).findFirst();
		Katha katha = realm.where(Katha.class).equalTo("playlists.id", playList.getId()).findFirst();

		mBigRemoteView.setTextViewText(R.id.tv_title, track.getTitle());
		mBigRemoteView.setTextViewText(R.id.tv_summery, playList.getTitle() + " " + katha.getArtistName());
		realm.close();

		// Keeps the button icon in step with the player's current state.
		mBigRemoteView.setImageViewResource(R.id.btn_play_pause, (PlaybackManager.getInstance().isPlaying()) ? R.drawable.pause_button : R.drawable.play_button);

		mNotificationManager.notify(ONGOING_NOTIFICATION_ID, mNotification);

	}

	/**
	 * Builds the notification only once; the mBigRemoteView check makes repeat calls no-ops. The
	 * final startForeground call puts the service in the foreground.
	 */
	private void setNotification() {
		if(mBigRemoteView != null) { // Avoiding recreation of notification.
			return;
		}
		// Tapping the notification body opens KathasActivity.
		final PendingIntent openMusicPlayer = PendingIntent.getActivity(this, 0, new Intent(PlayerService.this, KathasActivity.class), 0);
		mBigRemoteView = new RemoteViews(getPackageName(), R.layout.notification_mediacontroller);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).build();

		} else {
			mNotification = new NotificationCompat.Builder(this).build();
		}

		Intent playIntent = new Intent(getApplicationContext(), PlayerService.class);
		playIntent.putExtra("action", ACTION_PLAY_PAUSE);

		Intent closeIntent = new Intent(getApplicationContext(), PlayerService.class);
		closeIntent.putExtra("action", ACTION_DISMISS);

		Intent prevIntent = new Intent(getApplicationContext(), PlayerService.class);
		prevIntent.putExtra("action", ACTION_PREV);

		Intent nextIntent = new Intent(getApplicationContext(), PlayerService.class);
		nextIntent.putExtra("action", ACTION_NEXT);

		// Generates Pendingintents.
		PendingIntent pendingPlayIntent = PendingIntent.getService(getApplicationContext(), ACTION_PLAY_PAUSE, playIntent, 0);
		PendingIntent pendingCloseIntent = PendingIntent.getService(getApplicationContext(), ACTION_DISMISS, closeIntent, 0);
		PendingIntent pendingPrevIntent = PendingIntent.getService(getApplicationContext(), ACTION_PREV, prevIntent, 0);
		PendingIntent pendingNextIntent = PendingIntent.getService(getApplicationContext(), ACTION_NEXT, nextIntent, 0);


		// Link buttons to remoteview.
		mBigRemoteView.setOnClickPendingIntent(R.id.btn_prev, pendingPrevIntent);
		mBigRemoteView.setOnClickPendingIntent(R.id.btn_close, pendingCloseIntent);
		mBigRemoteView.setOnClickPendingIntent(R.id.btn_play_pause, pendingPlayIntent);
		mBigRemoteView.setOnClickPendingIntent(R.id.btn_next, pendingNextIntent);
		//Setup content details friendly.
		mNotification.contentView = mBigRemoteView;
		// Plain assignment, so any flags that build() set are replaced by this one.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;

		//Test for icons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The launcher icon is used below API 21 and a separate drawable from API 21 on.
			mNotification.icon = R.drawable.silhoutte;
		} else {
			mNotification.icon = R.mipmap.ic_launcher;
		}
		mNotification.contentIntent = openMusicPlayer;

		startForeground(ONGOING_NOTIFICATION_ID, mNotification);
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only by started intents.
		return null;
	}

	// Will only be called on APIs 26 and above.
	private void createNotificationChannel() {
		// IMPORTANCE_LOW keeps the channel silent while its notifications still show.
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SGGS Katha", NotificationManager.IMPORTANCE_LOW);
		channel.setLightColor(Color.BLUE);
		// Keeps the notification's content hidden on a secure lock screen.
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		mNotificationManager.createNotificationChannel(channel);
	}

}
