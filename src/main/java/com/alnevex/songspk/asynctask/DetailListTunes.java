/*
 * Background task that loads an album page with Jsoup. The first section-body block lists tracks
 * and the second lists zip downloads. Each track item uses its anchor's absolute href both as the
 * link and as the playable URL. All results go to detailProcessFinish, then the error flags go to
 * errorProcess.
 */
package com.alnevex.songspk.asynctask;

import android.os.AsyncTask;

import com.alnevex.songspk.util.ListDataItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailListTunes extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    private String url, coverUrl;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();
    private boolean ioError, timedOut;
    private ArrayList<String> zipNames = new ArrayList<>();
    private ArrayList<String> zipUrls = new ArrayList<>();

    public DetailListTunes(String pageUrl) {
        url = pageUrl;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {

        try {
            Document doc = Jsoup.connect(url).userAgent("Android").timeout(10000).get();
            // eq(0) keeps only the first section-body block, so tracks in later sections are
            // ignored. If the block is missing, the selection is empty rather than an error.
            Elements songList = doc.select("div.section-body").eq(0).select("a.list-group-item");
            coverUrl = doc.select("img.albumart").attr("abs:src");
            for (Element element : songList) {
                String link = element.attr("abs:href");
                // ownText excludes the text of child elements, so text in nested tags inside the
                // anchor stays out of the name.
                String name = element.ownText();

                if (!link.isEmpty() && !name.isEmpty()) {
                    // The link is passed twice, once as the link and once as the playable URL.
                    trackList.add(new ListDataItem(name, link, "s", link));
                }
            }

            // The second block supplies zip entries. Here the full text, children included,
            // becomes the name, and names and URLs are added in pairs.
            songList = doc.select("div.section-body").eq(1).select("a.list-group-item");
            for (Element element : songList) {
                zipNames.add(element.text());
                zipUrls.add(element.attr("abs:href"));
            }
        }
        catch (SocketTimeoutException e) {
            // Timeouts set this flag instead of ioError, because this catch precedes the
            // IOException one.
            timedOut = true;
        }
        catch (IOException e) {
            ioError = true;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        if (delegate != null) {
            delegate.detailProcessFinish(trackList, zipUrls, zipNames, coverUrl);
            delegate.errorProcess(ioError, timedOut);
        }
    }

}
