/*
 * Background task that downloads an HTML page with HttpURLConnection, then uses Jsoup to pull each
 * list entry's title and absolute link into a track item. doInBackground fills trackList and the
 * error flags. onPostExecute, on the UI thread, then calls processFinish and then errorProcess.
 * The task's result value is unused, so all state passes through fields.
 */
package com.alnevex.songspk.asynctask;

import android.os.AsyncTask;

import com.alnevex.songspk.util.ListDataItem;
import com.alnevex.songspk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailListES extends AsyncTask<String, Void, String> {

    /**
     * Set by the caller before execute. If it stays null, onPostExecute delivers nothing.
     */
    public AsyncResponse delegate = null;

    private String url, responseBody;
    private boolean ioError, timedOut;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();

    public DetailListES(String pageUrl) {
        url = pageUrl;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {
        // Only literal spaces are escaped to %20. Every other character is sent as given.
        url = url.replaceAll(" ", "%20");

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            InputStream in = urlConnection.getInputStream();

            if (in != null)
                responseBody = Utils.convertStreamToString(in);
        }
        catch (IOException e) {
            // Read and connect timeouts also land here, because SocketTimeoutException is an
            // IOException. timedOut is never set in this class and stays false.
            ioError = true;
        }

        // After any failure responseBody stays null, so parsing is skipped and an empty list is
        // delivered.
        if (responseBody != null) {
            Document doc = Jsoup.parse(responseBody);
            Elements songList = doc.select("li.mp3list-play");
            for (Element element : songList) {

                String name = element.select("div.unselectable").text();
                // abs:href resolves the first anchor's href against the page URL. A row lacking
                // either a title or a link gives an empty string and is skipped.
                String link = element.select("a").attr("abs:href");

                if (!name.isEmpty() && !link.isEmpty()) {
                    trackList.add(new ListDataItem(name, link, "s"));
                }
            }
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
