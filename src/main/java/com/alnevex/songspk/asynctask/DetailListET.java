/*
 * Background task that builds a search URL from the query, fetches it with HttpURLConnection, and
 * turns each table row carrying a data-key attribute into a track item. The item's link is that
 * key prefixed with "mp@vk". Results and error flags are kept in fields and handed to the delegate
 * in onPostExecute, with processFinish called before errorProcess.
 */
package com.alnevex.songspk.asynctask;

import android.net.Uri;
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

public class DetailListET extends AsyncTask<String, Void, ArrayList<ListDataItem>> {

    public AsyncResponse delegate = null;

    private String url, responseBody;
    private boolean ioError, timedOut;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();

    public DetailListET(String pageUrl) {
        url = pageUrl;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected ArrayList<ListDataItem> doInBackground(String... args) {

        // The prefix is added here, so the constructor takes the bare query, which is
        // percent-encoded.
        url = "http://www.vkdownload.net/vk.php?query=" + Uri.encode(url);
        url = url.replaceAll(" ", "%20");

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            // No timeouts are set here, so the connection's defaults apply.
            InputStream in = urlConnection.getInputStream();

            if (in != null)
                responseBody = Utils.convertStreamToString(in);
        }
        catch (IOException e) {
            // Timeouts also arrive here as IOException. timedOut is never set in this class.
            ioError = true;
        }

        if (responseBody != null) {

            Document doc = Jsoup.parse(responseBody);
            Elements songList = doc.select("tr");
            for (Element element : songList) {

                String name = element.select("td.nameFlux").text() + " " + element.select("td.artistFlux").text();
                // The key is read from the row element itself, not from a child. A row without it
                // gives an empty string and is skipped.
                String link = element.attr("data-key");

                if (!name.isEmpty() && !link.isEmpty()) {
                    // Example: a data-key of "123" becomes the link "mp@vk123".
                    trackList.add(new ListDataItem(name, "mp@vk" + link, "s"));
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<ListDataItem> response) {
        if (delegate != null) {
            // doInBackground returns null, so the list is read from the field rather than from
            // response.
            delegate.processFinish(trackList);
            delegate.errorProcess(ioError, timedOut);
        }
    }

}
