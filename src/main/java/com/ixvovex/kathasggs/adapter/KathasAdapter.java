/*
 * Binds Realm results of Katha objects to list rows showing bundled artwork, title, artist and a
 * summary of volumes or of tracks and duration. getView reuses rows through a ViewHolder kept in
 * each row's tag. It also stores the row position in the overflow view's tag, so the popup menu
 * can later find which katha was tapped. Choosing any entry in that popup opens PlaylistActivity
 * for that katha's id.
 */
package com.ixvovex.kathasggs.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.activity.PlaylistActivity;
import com.ixvovex.kathasggs.model.Katha;
import com.ixvovex.kathasggs.model.Playlist;
import com.ixvovex.kathasggs.model.Track;
import com.squareup.picasso.Picasso;

import io.realm.RealmBaseAdapter;
import io.realm.RealmList;
import io.realm.RealmResults;

public class KathasAdapter extends RealmBaseAdapter<Katha> implements ListAdapter {

    /**
     * Square artwork size in pixels, read once from a dimension resource and used as both width
     * and height in the Picasso resize.
     */
    private int width;

    public KathasAdapter(Context context, RealmResults<Katha> realmResults,
                         boolean automaticUpdate) {
        super(context, realmResults, automaticUpdate);
        this.width = context.getResources().getDimensionPixelSize(R.dimen.image_width);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.activity_kathas_row, parent, false);
            viewHolder.artwork = convertView.findViewById(R.id.kathas_list_katha_artwork_imageview);
            viewHolder.ivMore = convertView.findViewById(R.id.iv_akr_more);
            viewHolder.title = convertView.findViewById(R.id.kathas_list_katha_title_textview);
            viewHolder.artistName = convertView.findViewById(R.id.kathas_list_katha_artist_name_textview);
            viewHolder.tracks = convertView.findViewById(R.id.kathas_list_katha_tracks_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Rows are recycled, so every field below is rebound for the current position, including
        // the overflow tag and its listener.
        Katha katha = realmResults.get(position);
        try {
            // The drawable name is the URL text after the last "/" with its last four characters
            // dropped, e.g. "img/my-cover.png" gives "my-cover", then "my_cover" in
            // findResourceByName. Any exception while deriving or loading is printed and skipped,
            // so the text fields are still filled.
            int resourceID = findResourceByName(katha.getArtworkURL().subSequence(katha.getArtworkURL().lastIndexOf("/") + 1, katha.getArtworkURL().length() - 4).toString());
            Picasso.with(context)
                    .load(resourceID)
                    .resize(width, width)
                    .into(viewHolder.artwork);

        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.title.setText(katha.getTitle());
        viewHolder.artistName.setText(katha.getArtistName());
        calculate(viewHolder.tracks, katha);
        // The tag is read back in showMenuDialog when a menu entry is chosen, so it must hold this
        // row's current position.
        viewHolder.ivMore.setTag(position);
        viewHolder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog(v);
            }
        });
        return convertView;
    }


    private void showMenuDialog(final View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_katha, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The position comes from the anchor's tag at click time and is turned back into
                // an int through its string form.
                int position = Integer.parseInt(anchor.getTag().toString());
                Intent intent = new Intent(context, PlaylistActivity.class);
                intent.putExtra(PlaylistActivity.EXTRA_BUNDLE_KATHA_ID, getItem(position).getId());
                context.startActivity(intent);
                return true;
            }
        });
        popup.show();
    }

    /**
     * Hyphens become underscores before looking up a drawable in this app's package; getIdentifier
     * returns 0 when no drawable has that name.
     */
    private int findResourceByName(String artworkName) {
        String name = artworkName.replace("-", "_");
        return context.getResources().getIdentifier(
                name, "drawable", context.getPackageName());
    }

    /**
     * More than one playlist shows only the volume count. Otherwise the katha needs at least one
     * playlist, because get(0) is read. Its total playback time is split as minutes, e.g. 135
     * gives 2 hours and 15 mins, rendering "12 tracks, 2 hours 15 mins" with bold numbers. A zero
     * hour or minute part is left out.
     */
    private void calculate(TextView textView, Katha katha) {
        textView.setText("");
        String text = "";
        if (katha.getPlaylists().size() > 1) {
            text = "<b>" + katha.getPlaylists().size() + "</b> volumes";
        } else {
            Playlist playlist = katha.getPlaylists().get(0);
            RealmList<Track> tracks = playlist.getTracks();
            double minutesFloat = playlist.getTotalPlaybackTime();
            int hours = (int) (minutesFloat / 60);
            int minutes = (int) (minutesFloat % 60);
            String hourstr = "";
            String minutesstr = "";
            if (hours > 0) {
                hourstr += ", <b>" + hours + "</b> hours";
            }
            if (minutes > 0) {
                minutesstr = " <b>" + minutes + "</b> mins";
            }
            text = "<b>" + tracks.size() + "</b> tracks" + hourstr + minutesstr;
        }
        // Html.fromHtml turns the <b> tags into bold spans.
        textView.setText(Html.fromHtml(text));
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView artwork;
        TextView title;
        TextView artistName;
        TextView tracks;
        View ivMore;
    }
}
