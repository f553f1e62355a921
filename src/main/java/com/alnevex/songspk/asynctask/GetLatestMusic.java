/*
 * Queries an endpoint by appending an encoded search string to the given URL, then reads the reply
 * as a JSON array. Each element's "Title" and "Link" become an item tagged with the caller's mode.
 * The list goes to the delegate from onPostExecute, followed by the timeout and I/O flags. A
 * failed request, a body that is not an array, or a missing field leaves the list empty or cut
 * short.
 */
package com.alnevex.songspk.asynctask;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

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

public class GetLatestMusic extends AsyncTask<Void, Void, ArrayList<ListDataItem>> {
    private ArrayList<ListDataItem> items = new ArrayList<>();
    public AsyncResponse delegate = null;
    private boolean timedOut;
    private boolean ioError;
    private String url;
    private String type;
    private String responseBody;
    private String query;

    public GetLatestMusic(String target, String mode, String search) {
        type = mode;
        url = target;
        query = search;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<ListDataItem> doInBackground(Void... params) {
        // The query is percent-encoded, e.g. "a b" becomes "a%20b" and "a&b" becomes "a%26b".
        query = Uri.encode(query);
        try {
            // The encoded query is joined to url with nothing in between. For example, a url
            // ending "?q=" and the query "a b" request "?q=a%20b".
            URL urlTarget = new URL(url + query);
            HttpURLConnection conn = (HttpURLConnection) urlTarget.openConnection();
            conn.setRequestMethod("GET");
            // For an HTTP error status, getInputStream throws an IOException. That sets ioError
            // and leaves responseBody null, so parsing is skipped.
            InputStream in = conn.getInputStream();
            if (in != null) {
                responseBody = Utils.convertStreamToString(in);
                // The whole body is logged at debug level under the tag "output".
                Log.d("output", responseBody);
            }
        } catch (SocketTimeoutException e) {
            timedOut = true;
        } catch (IOException e) {
            ioError = true;
        }

        if (responseBody != null) {
            try {
                // A body that is not a JSON array throws here, and no items are added.
                JSONArray results = new JSONArray(responseBody);
                for (int i = 0; i < results.length(); i++) {
                    JSONObject entry = results.getJSONObject(i);
                    // getString throws when a key is missing, and the catch ends the loop while
                    // keeping the items built so far. With three entries where the second lacks
                    // "Link", one item results.
                    String title = entry.getString("Title");
                    String link = entry.getString("Link");
                    if (!title.isEmpty() && !link.isEmpty()) {
                        ListDataItem item = new ListDataItem(title, link, type);
                        items.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<ListDataItem> result) {
        super.onPostExecute(result);
        if (delegate != null) {
            // The list is delivered before the flags, including when the list is empty.
            delegate.processFinish(result);
            delegate.errorProcess(ioError, timedOut);
        }

    }
}
