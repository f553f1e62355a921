/*
 * Background task that loads an album page with Jsoup using a 10-second timeout. It collects three
 * things: track rows whose first anchor points at an .mp3 file, the cover image URL, and .zip
 * links with their captions. onPostExecute passes all of them to detailProcessFinish and then
 * reports the error flags. If the fetch fails, the lists stay empty and coverUrl stays null.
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

public class DetailListEnglish extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    private String url, coverUrl;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();
    private boolean ioError, timedOut;
    private ArrayList<String> zipNames = new ArrayList<>();
    private ArrayList<String> zipUrls = new ArrayList<>();

    public DetailListEnglish(String pageUrl) {
        url = pageUrl;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {

        try {
            Document doc = Jsoup.connect(url).userAgent("Android").timeout(10000).get();
            // Only top-aligned rows that contain an anchor are matched, so get(0) below always
            // finds one.
            Elements songList = doc.select("tr[valign=top]:has(a)");
            coverUrl = doc.select("div#image1 img").attr("abs:src");
            for (Element element : songList) {
                Element link = element.select("a").get(0);
                // select also matches the element itself, so this is the anchor's own href, made
                // absolute, if it ends in .mp3. Any other anchor gives an empty string, so the row
                // is skipped.
                String songUrl = link.select("a[href$=.mp3]").attr("abs:href");
                String name = link.text();

                if (!songUrl.isEmpty() && !name.isEmpty()) {
                    trackList.add(new ListDataItem(name, songUrl, "s"));
                }
            }
            // Zip links are gathered from every ws12 font block. Names and URLs are added in
            // pairs, so both lists keep equal length and matching indexes.
            songList = doc.select("font.ws12 a[href$=.zip]");
            for (Element element : songList) {
                zipNames.add(element.text());
                zipUrls.add(element.attr("abs:href"));
            }
        }
        catch (SocketTimeoutException e) {
            // This catch must come before the IOException catch: SocketTimeoutException is a
            // subclass, so in the reverse order this catch would be unreachable and would not
            // compile.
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
