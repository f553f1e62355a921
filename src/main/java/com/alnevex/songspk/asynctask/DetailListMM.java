/*
 * Background task that loads an album page with Jsoup and extracts tracks, a cover URL and zip
 * links. It tries one layout of track blocks first and falls back to gray table rows only if that
 * yields nothing. Zip entries come from title blocks that hold an anchor. Everything collected
 * goes to detailProcessFinish, then the error flags go to errorProcess.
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

public class DetailListMM extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    private String url, coverUrl;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();
    private boolean ioError, timedOut;
    private ArrayList<String> zipNames = new ArrayList<>();
    private ArrayList<String> zipUrls = new ArrayList<>();

    public DetailListMM(String pageUrl) {
        url = pageUrl;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {

        try {
            Document doc = Jsoup.connect(url).userAgent("Android").timeout(10000).get();
            Elements songList = doc.select("div.toolss_td:contains(a)");
            // Takes the first image that carries any style attribute. Spaces in its absolute URL
            // are then escaped.
            coverUrl = doc.select("img[style]").attr("abs:src");
            coverUrl = coverUrl.replaceAll(" ", "%20");

            for (Element element : songList) {
                String link = element.select("a").attr("abs:href");
                // Title and artist are joined with no separator, so "Song" and "Artist" give
                // "SongArtist".
                String name = element.select("div.title").text() + element.select("div.title_artist").text();

                if (!link.isEmpty() && !name.isEmpty()) {
                    trackList.add(new ListDataItem(name, link, "s"));
                }
            }

            // The fallback runs only when the first layout produced no usable rows, so the two
            // layouts never mix in one list.
            if (trackList.size() == 0) {
                songList = doc.select("tr[bgcolor=#dadada]");
                for (Element element : songList) {
                    String link = element.select("a").attr("abs:href");
                    // Here the whole row text becomes the name, including text outside the link.
                    String name = element.text();

                    if (!link.isEmpty() && !name.isEmpty()) {
                        trackList.add(new ListDataItem(name, link, "s"));
                    }
                }
            }

            songList = doc.select("div.title_td:has(a)");
            for (Element element : songList) {
                // zipNames gets the block's full text while zipUrls gets its first anchor's
                // absolute href. They are added in pairs, so the indexes match.
                zipNames.add(element.text());
                zipUrls.add(element.select("a").attr("abs:href"));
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
