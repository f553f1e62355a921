/*
 * Scrapes one page of a category listing and turns each banner card into an album item with its
 * heading, first link and image. doInBackground returns the list, and onPostExecute hands it to
 * the delegate before the error flags. Timeouts and other I/O failures set flags. An HTTP error
 * status is only logged, so the delegate then gets an empty list with both flags false.
 */
package com.alnevex.songspk.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.alnevex.songspk.util.ListDataItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetLatestTunes extends AsyncTask<Void, Void, ArrayList<ListDataItem>> {
    private ArrayList<ListDataItem> items = new ArrayList<>();
    public AsyncResponse delegate = null;
    private String category;
    private int page;
    private boolean timedOut;
    private boolean ioError;

    public GetLatestTunes(String cat, int p) {
        category = cat;
        page = p;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<ListDataItem> doInBackground(Void... params) {

        // Category and page are joined with no separator, so "abc" and 3 give
        // ".../category/abc3/".
        String url = "https://www.mahamp3.me/category/" + category + page + "/";
        Log.d("Url", url);
        try {
            Document doc = Jsoup.connect(url).userAgent("Android").timeout(10000).get();
            Elements list = doc.select("div.banner-card");

            for (Element div : list) {
                // The image URL is resolved to absolute, while the link below keeps the raw href.
                String img = div.select("img[src]").attr("abs:src");
                String name = div.select("h2").text();
                String link = div.select("a").attr("href");
                // Cards are not filtered, so an empty name, link or image still produces an item.
                ListDataItem item = new ListDataItem(name,link,"a",img);
                items.add(item);
            }
        } catch (SocketTimeoutException e) {
            timedOut = true;
            e.printStackTrace();
        } catch (HttpStatusException e){
            // This catch has to come before the IOException one, which would otherwise take it,
            // because HttpStatusException is a subclass.
            e.printStackTrace();
        } catch (IOException e) {
            ioError = true;
            e.printStackTrace();
        }

        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<ListDataItem> result) {
        super.onPostExecute(result);
        if (delegate != null) {
            delegate.processFinish(result);
            delegate.errorProcess(ioError, timedOut);
        }

    }
}
