package com.alnevex.songspk.asynctask;

import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Finds a download link, preferring the first "a.two" match and falling back to the last "a.dll"
 * match.
 */
public class FetchWMLink extends AsyncTask<Void, Void, String> {
    String targetUrl;
    public AsyncCheck delegate = null;

    public FetchWMLink(String dl) {
        targetUrl = dl;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Document doc = Jsoup.connect(targetUrl).userAgent("Android").timeout(10000).get();
            Elements links = doc.select("a.two");
            // Yields the first match's value, or an empty string when nothing matches.
            targetUrl = links.attr("abs:href");
            if(targetUrl.length()==0){
                links = doc.select("a.dll");
                // With no "a.dll" link, last() is null, and the catch hands on null.
                targetUrl = links.last().attr("abs:href");
            }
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
