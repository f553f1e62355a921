/*
 * Resolves a download link to the address it redirects to, on a background thread, and passes the
 * result to delegate on the UI thread. For links containing one site's marker, it first fetches
 * that page with Jsoup, takes the direct-link anchor's absolute href and connects to that address
 * instead. The caller sets delegate before execute, and finishCheck then receives the resolved
 * address.
 */
package com.alnevex.songspk.asynctask;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;

/**
 * Task to resolve the redirect target of a download link
 */

public class HttpConnect extends AsyncTask<Void, Void, String> {

    String url;
    public AsyncCheck delegate = null;

    public HttpConnect(String url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {

            // The connection opened here is disconnected and replaced inside the branch below when
            // the link is rewritten.
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

            if (url.contains("mp3juices")) {
                url = Jsoup.connect(url)
                        .referrer("http://m.freeallmusic.ltd")
                        .get()
                        .select("a#downloadLink_DirectLink")
                        .attr("abs:href");

                con.disconnect();
                con = (HttpURLConnection) new URL(url).openConnection();
                con.addRequestProperty("REFERER", "http://www.mp3juices.pro");
            }

            // With redirects off, the response is the redirect itself, so its Location header can
            // be read.
            con.setInstanceFollowRedirects(false);
            con.connect();

            url = con.getHeaderField("Location");
            con.disconnect();
            // Spaces are percent-encoded, so "a b.mp3" becomes "a%20b.mp3".
            url = url.replaceAll(" ", "%20");
        } catch (Exception e) {
            url = null;
            e.printStackTrace();
        }
        // On any exception, a missing Location header among them, this returns null, so no link is
        // handed on as resolved.
        return url;
    }

    @Override
    protected void onPostExecute(String url) {
        super.onPostExecute(url);
        if (delegate != null)
            delegate.finishCheck(url);
    }
}
