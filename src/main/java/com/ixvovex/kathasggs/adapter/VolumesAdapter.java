/*
 * Lists playlists as volume rows labelled by position and titled with the playlist's title. Rows
 * flagged as selected get a translucent white background and the others plain white. The flags sit
 * in an array indexed by position and sized when the adapter is built. setSelection only changes a
 * flag and does not refresh the list, so the new colour appears when the row is next bound.
 */
package com.ixvovex.kathasggs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.model.Playlist;

import java.util.List;

public class VolumesAdapter extends ArrayAdapter<Playlist> {

    class ViewHolder {
        TextView tvVolume;
        TextView tvName;
    }

    /**
     * One flag per position; a position beyond the initial list size throws.
     */
    private boolean[] selection;
    private LayoutInflater mInflater;
    private int transparentWhite;

    public VolumesAdapter(Context context, int resource, List<Playlist> objects) {
        super(context, resource, objects);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selection = new boolean[objects.size()];
        transparentWhite = context.getResources().getColor(R.color.trasparent_white);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = this.mInflater.inflate(
                    R.layout.listiview_volume_header, parent, false);
            holder.tvName = view.findViewById(R.id.tv_name);
            holder.tvVolume = view.findViewById(R.id.tv_volume);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Playlist item = getItem(position);
        // Labels count from one, e.g. position 0 shows "Volume 1".
        holder.tvVolume.setText("Volume " + (position + 1));
        holder.tvName.setText(item.getTitle());
        // The background is set on every bind, so recycled rows never keep a previous row's
        // colour.
        view.setBackgroundColor(selection[position] ? transparentWhite : Color.WHITE);
        return view;
    }

    public void setSelection(int position, boolean selected) {
        selection[position] = selected;
    }
}
