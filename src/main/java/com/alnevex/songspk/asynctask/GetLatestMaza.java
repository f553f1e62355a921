/*
 * Loads one page of a category listing and turns each list entry that has a title, link and jpg
 * image into an album item tagged "a". doInBackground returns the list, and onPostExecute gives it
 * to the delegate before the error flags. A failed fetch returns an empty list.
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

public class GetLatestMaza extends AsyncTask<Void, Void, ArrayList<ListDataItem>> {
    private ArrayList<ListDataItem> items = new ArrayList<>();
    public AsyncResponse delegate = null;
    private String category;
    private int page;
    private boolean timedOut;
    private boolean ioError;

    public GetLatestMaza(String cat, int p) {
        category = cat;
        page = p;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<ListDataItem> doInBackground(Void... params) {
        // Category "x" and page 2 build ".../category/x&next=2". Neither part is encoded.
        String myUrl = "https://9xmaza.com/category/" + category + "&next=" + page;
        try {
            Document doc = Jsoup.connect(myUrl).timeout(10000).userAgent("Android").get();
            Elements links = doc.select("ul.catInnerWrapper li");
            for (Element link : links) {
                // Only img elements whose src contains ".jpg" count. The src is taken as written,
                // not resolved, so a relative path stays relative.
                String image = link.select("img[src*=.jpg]").attr("src");
                String title = link.select("div.info h4 a[href]").text();
                String albumUrl = link.select("div.info h4 a[href]").attr("abs:href");
                // An entry missing any of the three values is skipped.
                if (!title.isEmpty() && !albumUrl.isEmpty() && !image.isEmpty()) {
                    ListDataItem item = new ListDataItem(title, albumUrl, "a", image);
                    items.add(item);
                }
            }
        } catch (SocketTimeoutException e) {
            // This catch comes before the IOException one because SocketTimeoutException is a
            // subclass of it.
            timedOut = true;
        } catch (IOException e) {
            ioError = true;
        }
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<ListDataItem> result) {
        super.onPostExecute(result);
        if (delegate != null) {
            // result is the same list as items. It is delivered before the error flags.
            delegate.processFinish(result);
            delegate.errorProcess(ioError, timedOut);
        }
    }
}
