package com.alnevex.songspk.asynctask;

import android.os.AsyncTask;

import com.alnevex.songspk.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a track's data JSON and reports its "url" member, the file link, or null when the
 * request or the parse fails.
 */
public class DetailListWT extends AsyncTask<Void, Void, String> {
    private String url;
    public AsyncCheck delegate = null;

    public DetailListWT(String url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            return new JSONObject(Utils.convertStreamToString(conn.getInputStream())).getString("url");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (delegate != null) {
            delegate.finishCheck(result);
        }
    }
}
