/*
 * Scrapes chart row titles from the given page and turns each non-empty title into an item tagged
 * "a", whose link is always the fixed string "ytmp3". doInBackground returns the list, and
 * onPostExecute passes it to the delegate before the timeout and I/O flags. A failed fetch yields
 * an empty list.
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

public class GetTopHits extends AsyncTask<Void, Void, ArrayList<ListDataItem>> {
    private ArrayList<ListDataItem> items = new ArrayList<>();
    public AsyncResponse delegate = null;
    private String url;
    private boolean timedOut;
    private boolean ioError;

    public GetTopHits(String target) {
        url = target;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<ListDataItem> doInBackground(Void... params) {
        try {
            Document doc = Jsoup.connect(url).userAgent("Android").timeout(10000).get();
            // text() gathers all descendant text with whitespace normalised, so nested spans are
            // merged into one title.
            Elements list = doc.select("div.chart-row__title");

            for (Element link : list) {
                String itemName = link.text();
                // The link is a constant, so the check below filters on the name alone. A row
                // titled "Song" gives the item ("Song", "ytmp3", "a").
                String itemUrl = "ytmp3";

                if (!itemName.isEmpty() && !itemUrl.isEmpty()) {
                    ListDataItem item = new ListDataItem(itemName, itemUrl, "a");
                    items.add(item);
                }
            }
        } catch (SocketTimeoutException e) {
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
            // output is the items list. The flags follow it.
            delegate.processFinish(output);
            delegate.errorProcess(ioError, timedOut);
        }

    }

}
