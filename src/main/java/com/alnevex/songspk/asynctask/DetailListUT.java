/*
 * Background task that queries a JSON search API over HttpURLConnection and turns every result
 * into a track item named "title artist", with its url behind an "mp@cc" prefix. Only the download
 * runs in doInBackground. The JSON is parsed in onPostExecute, on the UI thread. The delegate then
 * receives processFinish and detailProcessFinish with the same list, a cover URL from the first
 * result and always-empty zip lists, and finally the error flags.
 */
package com.alnevex.songspk.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.alnevex.songspk.util.ListDataItem;
import com.alnevex.songspk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailListUT extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    private String searchQuery, responseBody, coverUrl;
    private ArrayList<ListDataItem> trackList = new ArrayList<>();
    private boolean ioError, timedOut;
    private ArrayList<String> zipNames = new ArrayList<>();
    private ArrayList<String> zipUrls = new ArrayList<>();

    public DetailListUT(String q) {
        searchQuery = q;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {
        // "Featuring" is removed, the term is percent-encoded and spaces become '+'.
        searchQuery = searchQuery.replaceAll("Featuring", "");
        // Example: "Song Featuring X" becomes "Song  X", and the two spaces then become "Song++X".
        // Spaces are passed through by Uri.encode and only afterwards turned into '+'.
        searchQuery = Uri.encode(searchQuery, " ").replaceAll(" ", "+");

        // The current time in whole seconds is appended as the last parameter, so repeated queries
        // produce different URLs. For example, 1700000000123 ms gives 1700000000.
        String url = "http://databrainz.com/api/search_api.cgi?qry=" + searchQuery + "&format=json&mh=50&where=mpl&r=&_=" +
                System.currentTimeMillis() / 1000L;

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko)"
                    + " Chrome/55.0.2883.87 Safari/537.36");

            InputStream in = urlConnection.getInputStream();
            if (in != null)
                responseBody = Utils.convertStreamToString(in);
        }
        catch (SocketTimeoutException e) {
            // This catch precedes the IOException catch because SocketTimeoutException is its
            // subclass. No timeout is set, so the defaults apply.
            timedOut = true;
        }
        catch (IOException e) {
            ioError = true;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        // After a failed download responseBody stays null. Parsing is skipped, and the delegate
        // gets an empty list and a null cover.
        if (responseBody != null) {
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                JSONArray resultArray = jsonObject.getJSONArray("results");

                for (int i = 0; i < resultArray.length(); i++) {
                    jsonObject = resultArray.getJSONObject(i);
                    // getString throws JSONException if a key is missing. That stops the loop, but
                    // items added before it remain in the list.
                    String name = jsonObject.getString("title") + " " + jsonObject.getString("artist");
                    String rUrl = "mp@cc" + jsonObject.getString("url");
                    trackList.add(new ListDataItem(name, rUrl, "s"));
                }

                // With an empty results array, getJSONObject(0) throws, the exception is caught
                // below, and coverUrl stays null.
                coverUrl = resultArray.getJSONObject(0).getString("albumart");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (delegate != null) {
            delegate.processFinish(trackList);
            // The same list object is passed to both callbacks, so any change one receiver makes
            // is seen by the other.
            delegate.detailProcessFinish(trackList, zipUrls, zipNames, coverUrl);
            delegate.errorProcess(ioError, timedOut);
        }
    }

}
