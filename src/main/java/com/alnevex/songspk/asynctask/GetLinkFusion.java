/*
 * Searches for the given name and reads each result row's title and track id from data attributes.
 * Each row with both becomes a song item whose link is the track id behind the "mp@mf" prefix.
 * doInBackground returns null. onPostExecute hands the items field to the delegate, then the error
 * flags.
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

public class GetLinkFusion extends AsyncTask<Void, Void, String> {
    private String url = "http://www.mp3fusion.net/search/";
    private String name;
    private ArrayList<ListDataItem> items = new ArrayList<>();
    public AsyncResponse delegate = null;
    private boolean timedOut;
    private boolean ioError;
    private String link;

    public GetLinkFusion(String n) {
        name = n;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // The name is appended unencoded. Because url is a field, this relies on AsyncTask letting
        // each instance execute only once.
        url = url + name;

        try {
            Document doc = Jsoup.connect(url).timeout(10000).userAgent("Android").get();
            Elements rows = doc.select("tr.scroll-items");
            for (Element row : rows) {
                // name is reused for each row's title, so after the loop it holds the last row's
                // title rather than the search text.
                name = row.attr("data-title");
                this.link = row.attr("data-trackid");
                if (!name.isEmpty() && !this.link.isEmpty()) {
                    // For example, track id "123" becomes the link "mp@mf123".
                    ListDataItem item = new ListDataItem(name, "mp@mf" + this.link, "s");
                    items.add(item);
                }
            }
        } catch (SocketTimeoutException e) {
            // This catch precedes the IOException one because SocketTimeoutException is its
            // subclass.
            timedOut = true;
        } catch (IOException e) {
            ioError = true;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (delegate != null) {
            delegate.processFinish(items);
            delegate.errorProcess(ioError, timedOut);
        }
    }
}
