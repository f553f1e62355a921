/*
 * Holds one list entry's name and link, with a type and album art string that stay null when the
 * shorter constructors are used. It also carries a drawable resource id that starts as a fixed app
 * drawable until setDrawable replaces it.
 */
package com.alnevex.songspk.util;

import com.alnevex.songspk.R;

public class ListDataItem {
    private String name, link, type, albumArt;
    private int drawable = R.drawable.xtunes_color;

    public ListDataItem(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public ListDataItem(String n, String l, String t) {
        name = n;
        link = l;
        type = t;
    }

    public ListDataItem(String n, String l, String t, String art) {
        name = n;
        link = l;
        albumArt = art;
        type = t;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getType() {return type;}

    public void setDrawable(int resId){
        this.drawable = resId;
    }

    public int getDrawable() {
        return drawable;
    }
}
