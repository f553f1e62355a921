package com.alnevex.songspk.asynctask;

import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Returns the href of the last "div.albumZip a" link, with spaces encoded.
 */
public class GetLinkXM extends AsyncTask<Void, Void, String> {
    private String link;
    public AsyncCheck delegate = null;

    public GetLinkXM(String dl) {
        link = dl;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String finalLink = null;
        try {
            Document doc = Jsoup.connect(link).timeout(10000).get();
            Elements links = doc.select("div.albumZip a");
            // Each match with an href overwrites finalLink, so the last such one wins. With none,
            // null is returned.
            for (Element anchor : links) {
                String href = anchor.attr("abs:href");
                if (!href.isEmpty()) {
                    finalLink = href.replaceAll(" ", "%20");
                }
            }
        } catch (Exception e) {
            // Any failure returns null, so the page is not taken for the file.
            e.printStackTrace();
        }
        return finalLink;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (delegate != null) {
            delegate.finishCheck(result);
        }
    }
}
