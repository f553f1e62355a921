/*
 * Background task that POSTs a search form to a fixed endpoint with HttpURLConnection and parses
 * the HTML reply with Jsoup. Each result box becomes a track whose name is the box's name
 * attribute and whose link is its id behind an "mp@in" prefix. Unlike the GET-based tasks, it
 * returns the list from doInBackground. onPostExecute forwards that value to processFinish and
 * then calls errorProcess.
 */
package com.alnevex.songspk.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.alnevex.songspk.util.ListDataItem;
import com.alnevex.songspk.util.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailListNT extends AsyncTask<Void, Void, ArrayList<ListDataItem>> {

    public AsyncResponse delegate = null;

    /**
     * The endpoint is fixed. Only the search term varies between instances.
     */
    private String url = "http://www.mp3int.com/search.php";
    private String searchQuery, responseBody;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();
    private boolean ioError, timedOut;

    public DetailListNT(String q) {
        searchQuery = q;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<ListDataItem> doInBackground(Void... voids) {

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Uri.Builder percent-encodes the term, and getEncodedQuery yields just the
            // "search=..." part, which becomes the request body.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("search", searchQuery);
            String query = builder.build().getEncodedQuery();

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            // The body is written and closed before the reply is read. getInputStream then waits
            // for the server's response.
            writer.close();

            os.close();
            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            // No timeouts are set on this connection, so timedOut is raised only if the defaults
            // produce a SocketTimeoutException.
            if (in != null) responseBody = Utils.convertStreamToString(in);
        }
        catch (SocketTimeoutException e) {
            // This catch must precede the IOException catch, because SocketTimeoutException is its
            // subclass.
            timedOut = true;
        }
        catch (IOException e) {
            ioError = true;
        }

        if (responseBody != null) {
            Document doc = Jsoup.parse(responseBody);
            Elements songList = doc.select("div.topbox");
            for (Element element : songList) {

                String name = element.attr("name");
                // Example: a box with id "42" gets the link "mp@in42".
                String link = "mp@in" + element.attr("id");

                // A box without a name attribute has an empty name and is skipped.
                if (!name.isEmpty() && !link.isEmpty()) {
                    trackList.add(new ListDataItem(name, link, "s"));
                }
            }
        }

        // The same list is returned even after a failure, when it is empty, so onPostExecute never
        // receives null.
        return trackList;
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
