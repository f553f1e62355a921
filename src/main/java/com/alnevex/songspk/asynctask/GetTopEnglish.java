/*
 * Scrapes every anchor inside the element with id "text8" on the given page. Each anchor with both
 * text and a resolvable link becomes an album item tagged "a". doInBackground returns the list,
 * and onPostExecute passes it to the delegate, followed by the timeout and I/O flags.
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

public class GetTopEnglish extends AsyncTask<Void, Void, ArrayList<ListDataItem>> {
    private ArrayList<ListDataItem> items = new ArrayList<>();
    public AsyncResponse delegate = null;
    private String url;
    private boolean timedOut;
    private boolean ioError;

    public GetTopEnglish(String target) {
        url = target;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<ListDataItem> doInBackground(Void... params) {
        try {
            // A non-2xx status throws an IOException subtype, which sets ioError. A read over
            // 10000 ms sets timedOut.
            Document doc = Jsoup.connect(url).timeout(10000).userAgent("Android").get();
            // This is a descendant selector, so anchors at any depth inside that element match, in
            // document order.
            Elements list = doc.select("div#text8 a");

            for (Element link : list) {
                String title = link.text();
                String linkUrl = link.attr("abs:href");

                // Anchors with no text or no resolvable absolute link are dropped.
                if (!title.isEmpty() && !linkUrl.isEmpty()) {
                    ListDataItem item = new ListDataItem(title, linkUrl, "a");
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
            // The list goes out first, then the flags, even when both flags are false.
            delegate.processFinish(output);
            delegate.errorProcess(ioError, timedOut);
        }
    }

}
