/*
 * Scrapes album links from the second table of the given page, keeping only anchors that sit
 * directly inside span elements. Each link with text and an absolute URL becomes an album item
 * tagged "a". The list is returned, and onPostExecute passes it to the delegate before the two
 * error flags.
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

public class GetTopAlbums extends AsyncTask<Void, Void, ArrayList<ListDataItem>> {
    private ArrayList<ListDataItem> items = new ArrayList<>();
    public AsyncResponse delegate = null;
    private String url;
    private boolean timedOut;
    private boolean ioError;

    public GetTopAlbums(String target) {
        url = target;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<ListDataItem> doInBackground(Void... params) {

        try {
            // A read longer than 10000 ms throws SocketTimeoutException. It is caught before the
            // general IOException, so it sets timedOut rather than ioError.
            Document doc = Jsoup.connect(url).timeout(10000).userAgent("Android").get();
            // eq(1) is empty when the page has fewer than two tables, so no albums are listed.
            Elements list = doc.select("table").eq(1).select("span > a");
            for (Element link : list) {
                String title = link.text();
                String linkUrl = link.attr("abs:href");

                // An anchor with empty text, or with an href that does not resolve to an absolute
                // URL, is skipped.
                if (!title.isEmpty() && !linkUrl.isEmpty()) {
                    ListDataItem item = new ListDataItem(title, linkUrl, "a");
                    items.add(item);
                }
            }

        } catch (SocketTimeoutException e){
            timedOut = true;
        } catch (IOException e) {
            ioError = true;
        }

        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<ListDataItem> output) {
        super.onPostExecute(output);
        if (delegate != null) {
            // output is the items list, which is empty when the fetch failed.
            delegate.processFinish(output);
            delegate.errorProcess(ioError, timedOut);
        }
    }

}
