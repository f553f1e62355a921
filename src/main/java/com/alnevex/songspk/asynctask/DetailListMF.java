/*
 * Background task that fetches a page named by the given path segment with Jsoup and turns each
 * result list item into a track. The title comes from the xftitle span, and the link is the norber
 * span's text behind a fixed host prefix. onPostExecute then calls processFinish and errorProcess
 * on the UI thread.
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

public class DetailListMF extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    private String url;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();
    private boolean ioError, timedOut;

    public DetailListMF(String pageUrl) {
        url = pageUrl;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {

        // Example: the argument "abc def" gives the path "abc%20def.html" after the replacement
        // below. No other characters are escaped.
        String sUrl = "https://mp3freex.co/" + url + ".html";
        sUrl = sUrl.replaceAll(" ", "%20");

        try {
            Document doc = Jsoup.connect(sUrl).userAgent("Android").timeout(10000).get();
            Elements songList = doc.select("ul.results li");
            for (Element element : songList) {

                String songUrl = "http://mp3freex.co/" + element.select("span#norber").text();
                // An item with no xftitle text has an empty name and is skipped.
                String name = element.select("span#xftitle").text();

                if (!songUrl.isEmpty() && !name.isEmpty()) {
                    trackList.add(new ListDataItem(name, songUrl, "s"));
                }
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
            delegate.processFinish(trackList);
            delegate.errorProcess(ioError, timedOut);
        }
    }

}
