/*
 * Resolves a download URL in two hops. It first scrapes a page for a matching .html link, then
 * requests that link without following redirects and takes its Location header. The result, or
 * null after any exception, reaches the delegate's finishCheck in onPostExecute.
 */
package com.alnevex.songspk.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FetchMHLink extends AsyncTask<Void, Void, String> {
    private Context mContext;
    String targetUrl;
    public AsyncCheck delegate = null;

    public FetchMHLink(Context context, String dl) {
        targetUrl = dl;
        mContext = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Document doc = Jsoup.connect(targetUrl).userAgent("Android").timeout(10000).get();
            // Matches anchors whose class attribute is exactly "list-group-item" and whose href
            // ends in ".html". Each match overwrites targetUrl, so the last one wins. With no
            // match, the original page URL is requested in the next step.
            Elements links = doc.select("a[rel=nofollow][class=list-group-item][href$=.html]");
            for (Element link : links) {
                // The raw href is used, so a relative link makes new URL throw and the result
                // becomes null.
                targetUrl = link.attr("href");
            }
            URL url = new URL(targetUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // read the redirect target without following it
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            // With no Location header this is null, and the replaceAll below then throws, which
            // also ends in a null result.
            targetUrl = connection.getHeaderField("Location");
            connection.disconnect();
            // For example, ".../a b.mp3" becomes ".../a%20b.mp3".
            targetUrl = targetUrl.replaceAll(" ", "%20");
        } catch (Exception e) {
            // A failure hands on no link, so the page is not taken for the file.
            targetUrl = null;
            e.printStackTrace();
        }
        return targetUrl;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (delegate != null) {
            delegate.finishCheck(result);
        }
    }
}
