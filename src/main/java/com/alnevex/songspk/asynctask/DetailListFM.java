/*
 * Background task that loads an album page with Jsoup and builds track items from the anchor
 * inside each itemprop=name span. It also reads a cover image URL, with spaces escaped. The zip
 * lists are never filled, so detailProcessFinish always receives them empty. errorProcess is then
 * called with the flags.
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

public class DetailListFM extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    private String url, coverUrl;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();
    private boolean ioError, timedOut;
    private ArrayList<String> zipNames = new ArrayList<>();
    private ArrayList<String> zipUrls = new ArrayList<>();

    public DetailListFM(String pageUrl) {
        url = pageUrl;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {

        try {
            Document doc = Jsoup.connect(url).userAgent("Android").timeout(10000).get();
            // A span without an anchor yields an empty link and name, and is skipped below.
            Elements songList = doc.select("span[itemprop=name]");
            coverUrl = doc.select("img.largeImage").attr("abs:src");
            // Only spaces are escaped. A page with no matching image gives an empty string here,
            // not null.
            coverUrl = coverUrl.replaceAll(" ", "%20");

            for (Element element : songList) {
                String link = element.select("a").attr("abs:href");
                String name = element.select("a").text();

                if (!link.isEmpty() && !name.isEmpty()) {
                    trackList.add(new ListDataItem(name, link, "s"));
                }
            }
        }
        catch (SocketTimeoutException e) {
            // Timeouts set this flag instead of ioError, because this catch precedes the broader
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
