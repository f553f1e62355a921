/*
 * Fetches a detail page through jsoup with a ten-second timeout. From it, it collects song entries
 * from paragraphs, one cover image URL and paired category names and links. doInBackground fills
 * these fields and returns null. onPostExecute passes them to the delegate and then reports the
 * two error flags. Any fetch failure leaves the lists empty and imageUrl null.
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

public class DetailListWebMusic extends AsyncTask<String, Void, String> {
    private ArrayList<ListDataItem> items = new ArrayList<>();
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> categoryUrls = new ArrayList<>();
    public AsyncResponse delegate = null;
    private String imageUrl;
    private String url;
    private boolean timedOut;
    private boolean ioError;

    public DetailListWebMusic(String target) {
        this.url = target;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // For URLs with this prefix the seconds are joined with no separator, so 1234567890123 ms
        // appends "1234567890".
        if (url.startsWith("http://203.0.113.10")) {
            // append the current time in seconds
            long ss = System.currentTimeMillis() / 1000;
            url = url + ss;
        }
        try {
            // A non-2xx status makes jsoup throw an IOException subtype, which sets ioError. A
            // read that takes longer than 10000 ms sets timedOut instead.
            Document doc = Jsoup.connect(url).userAgent("Android").timeout(10000).get();
            Elements list = doc.select("div#lFs p");
            // The style value has to equal the attribute text exactly, spaces and semicolons
            // included, or imageUrl ends up "".
            Elements image = doc.select("img[style=max-height:150px; max-width:125px;]");
            imageUrl = image.attr("abs:src");
            for (Element paragraph : list) {
                // The link comes from the paragraph's first anchor that has an href. The name is
                // the paragraph's whole text, including text outside the anchor.
                String itemUrl = paragraph.select("a").attr("abs:href");
                String itemName = paragraph.text();
                if (!itemUrl.isEmpty() && !itemName.isEmpty()) {
                    ListDataItem item = new ListDataItem(itemName, itemUrl, "s");
                    items.add(item);
                }
            }

            Elements categories = doc.select("table#ctagories a");
            // Names and URLs are appended together, which keeps the two lists index-aligned.
            for (Element category : categories) {
                String cName = category.text();
                String cUrl = category.attr("abs:href");
                categoryNames.add(cName);
                categoryUrls.add(cUrl);
            }
        } catch (SocketTimeoutException e) {
            // This catch sits ahead of the IOException one because SocketTimeoutException extends
            // IOException.
            timedOut = true;
        } catch (IOException e) {
            ioError = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (delegate != null) {
            delegate.detailProcessFinish(items, categoryUrls, categoryNames, imageUrl);
            delegate.errorProcess(ioError, timedOut);
        }
    }
}
