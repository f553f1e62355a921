/*
 * Background task that loads an album page with Jsoup and reads its tracklist, cover image and zip
 * links. Each track item carries a page link and a playable URL, and the playable URL falls back
 * to the page link. When no track is found, the zip anchors become the track list and the zip
 * lists stay empty. Otherwise the zip anchors fill the zip lists.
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

public class DetailListMaza extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    private String url, coverUrl;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();
    private boolean ioError, timedOut;
    private ArrayList<String> zipNames = new ArrayList<>();
    private ArrayList<String> zipUrls = new ArrayList<>();

    public DetailListMaza(String pageUrl) {
        url = pageUrl;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {

        try {
            Document doc = Jsoup.connect(url).userAgent("Android").timeout(10000).get();
            Elements songList = doc.select("div.albumTracklist li");
            // Unlike the other selections, src is read without abs:, so a relative path stays
            // relative.
            coverUrl = doc.select("div.albumInfo img").attr("src");
            for (Element element : songList) {
                String name = element.select("div.info a").text();
                String link = element.select("div.info a").attr("abs:href");
                // Reads the play anchor's data-url. An empty value means the row has no direct
                // URL.
                String mp3Url = element.select("div.action a.play").attr("data-url");

                if (mp3Url.isEmpty()) mp3Url = link;

                // Because of the fallback above, every kept item has a non-empty mp3Url.
                if (!link.isEmpty() && !name.isEmpty()) {
                    trackList.add(new ListDataItem(name, link, "s", mp3Url));
                }
            }

            songList = doc.select("div.albumZip a");
            // Example: a page with no tracklist and two zip anchors yields two track items and
            // empty zip lists.
            if (trackList.isEmpty()) {
                for (Element element : songList) {
                    // These items use the three-argument constructor, which takes no separate
                    // playable URL.
                    trackList.add(new ListDataItem(element.text(), element.attr("abs:href"), "s"));
                }
            }
            else {
                for (Element element : songList) {
                    zipNames.add(element.text());
                    zipUrls.add(element.attr("abs:href"));
                }
            }
        }
        catch (SocketTimeoutException e) {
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
