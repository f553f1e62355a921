/*
 * Shows one album's rows. open passes the album's name and link as extras, onCreate picks a
 * background task by the link and makes itself the task's delegate, and the AsyncResponse
 * callbacks append what the task reports to the list the adapter shows. Every callback writes into
 * the same items list, so rows build up in the order results arrive, and an error only changes the
 * message while no row has arrived.
 */
package com.alnevex.songspk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevex.songspk.adapter.SearchAdapter;
import com.alnevex.songspk.asynctask.AsyncResponse;
import com.alnevex.songspk.asynctask.DetailListEnglish;
import com.alnevex.songspk.asynctask.DetailListMM;
import com.alnevex.songspk.asynctask.DetailListMaza;
import com.alnevex.songspk.asynctask.DetailListNT;
import com.alnevex.songspk.asynctask.DetailListTunes;
import com.alnevex.songspk.asynctask.DetailListWM;
import com.alnevex.songspk.util.ListDataItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * An album's cover, tracks and zip archives. The task that reads them is chosen by the site in
 * the album's link; a chart row (link "ytmp3") lists the YouTube results for its title instead.
 */
public class AlbumActivity extends AppCompatActivity implements AsyncResponse {

    /**
     * Shared with the adapter by reference, so adding here and calling notifyDataSetChanged is all
     * it takes for rows to appear; nothing clears it.
     */
    private ArrayList<ListDataItem> items = new ArrayList<>();
    private SearchAdapter adapter;
    private TextView notAvailableText;
    private ImageView cover;

    /**
     * onCreate reads back exactly these two extras; name becomes the toolbar title and, for a
     * chart row, the search text.
     */
    public static void open(Context context, ListDataItem album) {
        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtra("name", album.getName());
        intent.putExtra("link", album.getLink());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        String name = getIntent().getStringExtra("name");
        String link = getIntent().getStringExtra("link");
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(name);
        cover = (ImageView) findViewById(R.id.cover);
        notAvailableText = (TextView) findViewById(R.id.not_available);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchAdapter(items, this);
        trackList.setAdapter(adapter);

        // Checked in order and the first match wins. The site checks use contains, so the host
        // name may sit anywhere in the link, while the chart case needs the link to be exactly
        // "ytmp3". Any other link falls through to DetailListWM.
        if (link.contains("mahamp3")) {
            DetailListTunes tunes = new DetailListTunes(link);
            tunes.delegate = this;
            tunes.execute();
        } else if (link.contains("9xmaza")) {
            DetailListMaza maza = new DetailListMaza(link);
            maza.delegate = this;
            maza.execute();
        } else if (link.contains("songslover")) {
            DetailListEnglish english = new DetailListEnglish(link);
            english.delegate = this;
            english.execute();
        } else if (link.contains("freeallmusic")) {
            DetailListMM mm = new DetailListMM(link);
            mm.delegate = this;
            mm.execute();
        } else if (link.equals("ytmp3")) {
            // Gets the name, not the link, because a chart row's link is always the same marker.
            DetailListNT nt = new DetailListNT(name);
            nt.delegate = this;
            nt.execute();
        } else {
            DetailListWM wm = new DetailListWM(link);
            wm.delegate = this;
            wm.execute();
        }
    }

    @Override
    public void processFinish(ArrayList<ListDataItem> output) {
        // Appends rather than replaces, so a second report adds to the rows already shown.
        items.addAll(output);
        adapter.notifyDataSetChanged();
    }

    // The archives follow the tracks as "z" rows; zipUrls and zipNames are paired by index.
    @Override
    public void detailProcessFinish(ArrayList<ListDataItem> trackItems, ArrayList<String> zipUrls,
                                    ArrayList<String> zipNames, String coverImg) {
        items.addAll(trackItems);
        // For example, three tracks and two archives give five rows, with the archives at
        // positions 3 and 4; zipNames must be at least as long as zipUrls.
        for (int i = 0; i < zipUrls.size(); i++) {
            items.add(new ListDataItem(zipNames.get(i), zipUrls.get(i), "z"));
        }
        adapter.notifyDataSetChanged();
        if (coverImg != null && !coverImg.isEmpty()) {
            Picasso.with(this).load(coverImg).placeholder(R.drawable.xtunes_color).into(cover);
        }
    }

    @Override
    public void errorProcess(boolean ioErr, boolean timedOut) {
        // A later error leaves rows already shown in place. ioErr wins over timedOut, and with
        // neither set the message is not_found.
        if (items.size() == 0) {
            if (ioErr) {
                notAvailableText.setText(getString(R.string.not_available));
            } else if (timedOut) {
                notAvailableText.setText(getString(R.string.check_internet));
            } else {
                notAvailableText.setText(getString(R.string.not_found));
            }
        }
    }
}
