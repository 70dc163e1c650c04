/*
 * Backs a grid of saved videos with a list of ImgItem: getView inflates a cell only when none is
 * offered for reuse, shows the item's thumbnail or a placeholder, and sets a click that opens the
 * video in a viewer app. Positions index the list directly and also serve as the item IDs.
 */
package com.ixvivio.addtexttovideos.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvivio.addtexttovideos.R;
import com.ixvivio.addtexttovideos.SaveVideoActivity;
import com.ixvivio.addtexttovideos.model.ImgItem;

import java.util.ArrayList;

/**
 * One grid cell per saved video, showing its thumbnail; a tap plays the video.
 */
public class GridViewVideoAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference; changes to the caller's list show in the grid once the adapter is told
     * the data changed.
     */
    private ArrayList<ImgItem> items;

    public GridViewVideoAdapter(Context context, ArrayList<ImgItem> items) {
        mContext = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells skip inflation, so everything below must be set again for each position.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_video_item, parent, false);
        }
        final ImgItem item = items.get(position);
        ImageView thumb = convertView.findViewById(R.id.grid_video_thumb);
        // A recycled cell would otherwise keep the previous item's picture; a null thumbnail shows
        // the placeholder.
        if (item.getVideo_thumb() != null) {
            thumb.setImageBitmap(item.getVideo_thumb());
        } else {
            thumb.setImageResource(R.drawable.video_placeholder);
        }
        // Replaced on every bind, so a recycled cell opens the video it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getVideo_path()));
                // Sets the same Uri with the MP4 MIME type, so the system offers video players for
                // it.
                intent.setDataAndType(Uri.parse(item.getVideo_path()), SaveVideoActivity.VIDEO_MP4);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }
}
