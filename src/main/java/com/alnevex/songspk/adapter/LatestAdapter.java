/*
 * Binds each album in the list it was given to a grid cell. It loads the cover with Picasso under
 * the scroll listener's tag and opens AlbumActivity with the cell's item on a tap. The list is
 * held by reference, so the owner's changes show once it notifies the adapter.
 */
package com.alnevex.songspk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevex.songspk.AlbumActivity;
import com.alnevex.songspk.R;
import com.alnevex.songspk.listener.PicassoOnScrollListener;
import com.alnevex.songspk.util.ListDataItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid of albums: cover and name. Tapping a cell opens the album screen.
 */
public class LatestAdapter extends RecyclerView.Adapter<LatestAdapter.ViewHolder> {
    private ArrayList<ListDataItem> items;
    private Context context;

    public LatestAdapter(ArrayList<ListDataItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_latest, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listener can capture it; each bind replaces the listener, so a
        // recycled cell opens the album it now shows.
        final ListDataItem item = items.get(position);
        holder.name.setText(item.getName());
        // A card without an image keeps the placeholder; Picasso rejects an empty path.
        String art = item.getAlbumArt();
        // Loading null makes Picasso cancel any earlier request for this view and show the
        // placeholder, the item's drawable resource.
        Picasso.with(context).load(art == null || art.isEmpty() ? null : art)
                .placeholder(item.getDrawable())
                .tag(PicassoOnScrollListener.TAG)
                .into(holder.albumArt);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumActivity.open(context, item);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The id follows the album's link rather than its position; two cells with the same link
        // get the same id.
        return items.get(position).getLink().hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView albumArt;
        TextView name;

        ViewHolder(View view) {
            super(view);
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            name = (TextView) view.findViewById(R.id.album_name);
        }
    }
}
