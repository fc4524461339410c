/*
 * Shows the tracks of one playlist (volume) of a katha in a left-swipe list, under a header with
 * artwork, titles, track count and total length. The katha id comes from the launching intent or
 * from saved state. init loads the Katha from Realm and lists the playlist that holds the track
 * that Track.getTrack returns. When a katha has several playlists, a volume dialog lets the user
 * switch. The chosen playlist is kept in mTempList, which getActivePlaylistIndex prefers, so the
 * header follows the chosen volume. checkPlay scrolls the list to the playing track once it has
 * been laid out.
 */
package com.ixvovex.kathasggs.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.adapter.PlayListAdapter;
import com.ixvovex.kathasggs.adapter.VolumesAdapter;
import com.ixvovex.kathasggs.data.DataManager;
import com.ixvovex.kathasggs.data.PlaybackManager;
import com.ixvovex.kathasggs.data.Pref;
import com.ixvovex.kathasggs.data.Superlytics;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Playlist;
import com.ixvovex.kathasggs.model.Track;
import com.ixvovex.kathasggs.utils.SwipeListView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.util.HashMap;

public class PlaylistActivity extends AppCompatActivity implements View.OnClickListener{

	public static final String EXTRA_BUNDLE_KATHA_ID="kathaID";

	/**
	 * Set to -1 when the launching intent has no id extra.
	 */
	private int mKathaId;
	/**
	 * Side length in pixels of the square artwork, taken from a dimension resource.
	 */
	private int width;
	private SharedPreferences mSP;
	private SwipeListView mListView;
	private Katha mKatha;
	private PlayListAdapter mAdapter;
	private ImageView ivAvatar;
	private TextView tvTitle, tvArtist, tvTracks, tvVolume,btnVolumes;
	/**
	 * Stays null until a volume is picked in the dialog. Until then the active playlist is found
	 * from the track.
	 */
	private Playlist mTempList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is locked only below API 26.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Superlytics.trackScreen("Playlist", null);

		setContentView(R.layout.activity_playlist);

		// After recreation, the id saved in onSaveInstanceState is used instead of the intent
		// extra.
		if(savedInstanceState == null){
			mKathaId = getIntent().getIntExtra(PlaylistActivity.EXTRA_BUNDLE_KATHA_ID, -1);
		}else{
			mKathaId = savedInstanceState.getInt(PlaylistActivity.EXTRA_BUNDLE_KATHA_ID);
		}

		width = getResources().getDimensionPixelSize(R.dimen.image_width);
		mSP=Pref.getPref(this);
		init();
		checkPlay();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PlaylistActivity.EXTRA_BUNDLE_KATHA_ID, mKathaId);
	}

	private  void init(){

		ivAvatar=findViewById(R.id.iv_playlist_avtar);
		tvTitle=findViewById(R.id.tv_playlist_title);
		tvTracks=findViewById(R.id.tv_playlist_tracks);
		tvArtist=findViewById(R.id.tv_playlist_artist);
		btnVolumes=findViewById(R.id.btn_volumes);
		tvVolume=findViewById(R.id.tv_volume);
		findViewById(R.id.btn_done).setOnClickListener(this);
		btnVolumes.setOnClickListener(this);

		mListView=findViewById(R.id.listview);
		// Rows open by a swipe to the left; the visible row keeps 90dp when swiped, as set
		// by setOffsetLeft below.
		mListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);

		// This local width shadows the field. For example, a 1080 px wide screen at density 3
		// gives 1080 - 270 = 810.
		int width = getResources().getDisplayMetrics().widthPixels - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				90f,
				getResources().getDisplayMetrics());
		mListView.setOffsetLeft(width);
		
		RealmQuery<Katha> query = Realm.getInstance(this).where(Katha.class);
		query.equalTo("id", mKathaId);
		// Takes the first Katha with this id.
		mKatha = query.findFirst();

		
		Track track = Track.getTrack(this, mKatha);
		// The list starts on the first playlist that contains the track chosen for this katha.
		Playlist playList = Realm.getInstance(this).where(Playlist.class).equalTo("tracks.id", track.getId()).findFirst();

		
		// Volume controls show only when the katha has more than one playlist.
		if(mKatha.getPlaylists().size()>1){
			tvVolume.setVisibility(View.VISIBLE);
			btnVolumes.setVisibility(View.VISIBLE);
		}else{
			tvVolume.setVisibility(View.GONE);
			btnVolumes.setVisibility(View.GONE);

		}
		tvTitle.setText(mKatha.getArtistName());
		tvArtist.setText(mKatha.getTitle());
		calculate(mKatha);
		showArt(mKatha.getArtworkURL());
		
		// The adapter is given the list view as well, and its worker is started right after it is
		// attached.
		mAdapter=new PlayListAdapter(this, R.layout.activity_playlist_row, playList.getTracks(), mKatha.getId(), mListView);
		mListView.setAdapter(mAdapter);
		mAdapter.runWorker();

	}


	/**
	 * Fills the header. The volume line is 1-based, so index 0 of 3 shows "Volume 1 of 3". Total
	 * playback time is read as minutes: 135.7 gives hours 2 and mins 15 (the fraction is dropped),
	 * shown as ", 2 hours 15 mins". The hours or minutes part is left out when it is zero.
	 */
	private void calculate(Katha k) {
		if(k.getPlaylists().size()>1){
			String text="Volume <b>"+(getActivePlaylistIndex()+1)+"</b> of <b>"+mKatha.getPlaylists().size()+"</b>";
			tvVolume.setText(Html.fromHtml(text));
		}

		int index = getActivePlaylistIndex();
		Playlist playlist = k.getPlaylists().get(index);
		RealmList<Track> list = playlist.getTracks();

		double minutes = playlist.getTotalPlaybackTime();
		int hours = (int) (minutes / 60);
		int mins = (int) (minutes % 60);

		String strHours =(hours > 0)?", <b>"+hours+"</b> hours":"";
		String strMins =(mins > 0)? " <b>"+mins+"</b> mins": "";

		String text = "<b>"+list.size() + "</b> tracks"+strHours+strMins;
		tvTracks.setText(Html.fromHtml(text));
	}

	/**
	 * Takes the URL's last path segment, drops its final four characters and turns hyphens into
	 * underscores. It then looks up a drawable by that name, so ".../art-01.png" becomes "art_01".
	 * Any exception, such as a null or too-short URL, is printed and the image is left as it is.
	 */
	private void showArt(String url) {
		try{
			//Parses URL to get resource name.
			String artPath=url.subSequence(url.lastIndexOf("/")+1, url.length()-4).toString().replace("-", "_");
			int id=getResources().getIdentifier(artPath, "drawable", getPackageName());
			Picasso.with(this).load(id).resize(width,width).into(ivAvatar);
		}catch(Exception e){
			e.printStackTrace();
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the adapter's workers with the activity.
		mAdapter.clearWorkers();
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.btn_done:
			finish();
			break;
		case R.id.btn_volumes:
			showVolumes();
			Superlytics.trackEvent("Playlist_Volumes_Opened", null);
			break;
		}
	}

	/**
	 * Posting runs the check after the list is laid out, so getHeight and getChildAt(0) have
	 * values. The offset centres the row: a 1200 px list with 200 px rows puts it 500 px from the
	 * top. This happens only while playing and stops at the first match.
	 */
	private void checkPlay(){
		mListView.post(new Runnable() {

			@Override
			public void run() {

				if(PlaybackManager.getInstance().isPlaying()){

					for(int i=0; i<mAdapter.getCount(); i++){
						if(mAdapter.getItem(i).getId() == PlaybackManager.getInstance().getTrack().getId()){
							mListView.smoothScrollToPositionFromTop(i, (mListView.getHeight() - mListView.getChildAt(0).getHeight()) / 2);
							return;
						}
					}
				}
			}
		});
	}

	private void showVolumes(){
		
		// The current volume is marked as selected in the dialog.
		final int checkedItem = getActivePlaylistIndex();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		VolumesAdapter va = new VolumesAdapter(this, R.layout.listiview_volume_header, mKatha.getPlaylists());

		va.setSelection(checkedItem, true);
		builder.setAdapter(va, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mTempList must be set before calculate, so that getActivePlaylistIndex returns
				// the chosen volume rather than the playing track's one.
				mTempList = mKatha.getPlaylists().get(which);
				// The old adapter's workers are stopped before it is replaced.
				mAdapter.clearWorkers();
				mAdapter = new PlayListAdapter(PlaylistActivity.this, R.layout.activity_playlist_row, mTempList.getTracks(), mKathaId, mListView);
				mListView.setAdapter(mAdapter);
				mAdapter.setTempPlaylist(mTempList);
				calculate(mKatha);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("KathaTitle", mKatha.getTitle());
				map.put("PlaylistTitle", mTempList.getTitle());
				Superlytics.trackEvent("Playlist_Volume_Selected", map);
			}});

		AlertDialog d = builder.create();
		d.show();
		// Scrolls the dialog list to the current volume; this works only after show has created
		// the list.
		d.getListView().setSelection(checkedItem);
		// Full width and a fixed height of 300dp.
		d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				300f,
				getResources().getDisplayMetrics()));
	}

	/**
	 * Returns the position of the active playlist in the katha's list, or 0 when no id matches.
	 */
	private int getActivePlaylistIndex() {
		Track track = Track.getTrack(this, mKatha);
		Playlist playList = mTempList != null? mTempList: DataManager.getInstance(this).findPlayListByTrack(track);

		int index = 0;
		for (int i = 0; i < mKatha.getPlaylists().size(); i++) {
			if (playList.getId() == mKatha.getPlaylists().get(i).getId()) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	public void finish() {
		super.finish();
		// No enter animation; the closing screen slides down.
		overridePendingTransition(0, R.anim.slide_out_down);
	}
}
