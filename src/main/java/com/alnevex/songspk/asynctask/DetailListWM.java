/*
 * Downloads a detail page with a plain GET, parses it with jsoup, and gathers song entries, a
 * cover image URL and paired lists of category names and links. doInBackground fills these fields
 * and returns null. onPostExecute then hands them to the delegate, first the lists and image, then
 * the two error flags. A failed request leaves the lists empty and imageUrl null, and the delegate
 * is still called.
 */
package com.alnevex.songspk.asynctask;

import android.os.AsyncTask;

import com.alnevex.songspk.util.ListDataItem;
import com.alnevex.songspk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailListWM extends AsyncTask<String, Void, String> {
    /**
     * Song entries, each tagged "s". They are filled only when a response body was read.
     */
    private ArrayList<ListDataItem> items = new ArrayList<>();
    /**
     * categoryNames and categoryUrls are appended in pairs, so index i in one matches index i in
     * the other.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> categoryUrls = new ArrayList<>();
    public AsyncResponse delegate = null;
    private String imageUrl;
    private String url;
    private String responseBody;
    private boolean ioError;
    private boolean timedOut;

    public DetailListWM(String target) {
        this.url = target;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // Only URLs with this prefix get the seconds, joined with no separator: a clock reading of
        // 1234567890123 ms appends "1234567890".
        if (url.startsWith("http://203.0.113.10")) {
            // append the current time in seconds
            long ss = System.currentTimeMillis() / 1000;
            url = url + ss;
        }

        try {
            URL urlTarget = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlTarget.openConnection();
            conn.setRequestMethod("GET");
            InputStream in = conn.getInputStream();
            if (in != null) {
                responseBody = Utils.convertStreamToString(in);
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so its catch has to come first
            // for a timeout to set timedOut rather than ioError.
            timedOut = true;
        } catch (IOException e) {
            ioError = true;
        }

        if (responseBody != null) {
            // The body is parsed without a base URI, so abs:href resolves only links that are
            // already absolute, unless the page declares a base element. Relative ones come back
            // empty and fail the checks below.
            Document doc = Jsoup.parse(responseBody);
            Elements list = doc.select("td[colspan=2] a");
            Elements image = doc.select("link[rel=image_src]");
            // Elements.attr takes the value from the first matched element that has it, or "" when
            // none match. So once a body is parsed, imageUrl is empty rather than null.
            imageUrl = image.attr("abs:href");
            // For example, ".../my cover.jpg" becomes ".../my%20cover.jpg".
            imageUrl = imageUrl.replaceAll(" ", "%20");
            for (Element link : list) {
                String itemUrl = link.attr("abs:href");
                String itemName = link.select("b").text();
                // An anchor with no bold child yields an empty name and is skipped, as is one
                // whose link did not resolve.
                if (!itemUrl.isEmpty() && !itemName.isEmpty()) {
                    ListDataItem item = new ListDataItem(itemName, itemUrl, "s");
                    items.add(item);
                }
            }

            // Category entries are added with no emptiness check, so empty names or links are
            // kept.
            Elements categories = doc.select("table#ctagories a");
            for (Element category : categories) {
                String cName = category.text();
                String cUrl = category.attr("abs:href");
                categoryNames.add(cName);
                categoryUrls.add(cUrl);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (delegate != null) {
            // The results go out before the error flags, so the delegate gets a possibly empty
            // list first and learns about a failure afterwards.
            delegate.detailProcessFinish(items, categoryUrls, categoryNames, imageUrl);
            delegate.errorProcess(ioError, timedOut);
        }
    }
}
