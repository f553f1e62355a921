/*
 * Shows a list of mixed rows, each with an icon resource and a name, and acts on a tap according
 * to the row's type letter. The list is held by reference, which AlbumActivity relies on when it
 * appends rows and notifies. A row whose type is none of the three letters, or null, does nothing
 * on a tap.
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
import com.alnevex.songspk.util.ListDataItem;
import com.alnevex.songspk.util.PlayMusic;

import java.util.ArrayList;

/**
 * List of rows by type: "a" opens the album screen, "s" plays the song and "z" downloads the
 * archive.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
    private ArrayList<ListDataItem> items;
    private Context context;

    public SearchAdapter(ArrayList<ListDataItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ListDataItem item = items.get(position);
        holder.icon.setImageResource(item.getDrawable());
        holder.name.setText(item.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calling equals on the literal keeps a null type from throwing.
                if ("a".equals(item.getType())) {
                    AlbumActivity.open(context, item);
                } else if ("s".equals(item.getType())) {
                    // Album tracks carry their audio link as album art.
                    String link = item.getAlbumArt() != null ? item.getAlbumArt() : item.getLink();
                    // For a track with album art, the first link is that art value and the second
                    // is its own link; without album art both are the same link.
                    new PlayMusic(context).setPlayParams(item.getName(), link, item.getLink(), ".mp3");
                } else if ("z".equals(item.getType())) {
                    // An archive calls setDownloadParams and then checkAds on the same instance,
                    // in that order; a song passes everything to setPlayParams instead.
                    PlayMusic playMusic = new PlayMusic(context);
                    playMusic.setDownloadParams(item.getName(), item.getLink(), ".zip");
                    playMusic.checkAds();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
