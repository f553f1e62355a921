/*
 * Posts a form to a fixed endpoint with the stored link as "vid" and the name as "vnm", then
 * parses the reply as HTML. doInBackground returns null, and onPostExecute only calls its
 * superclass.
 */
package com.alnevex.songspk.asynctask;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class GetLinkNT extends AsyncTask<Void, Void, String> {
    private String url = "http://www.mp3int.com/downloadmp3.php";
    private String name;
    private String link;
    public AsyncResponse delegate = null;
    private boolean timedOut;
    private boolean ioError;

    public GetLinkNT(String n, String l) {
        name = n;
        link = l;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // For an HTTP error status, execute throws an IOException subclass that sets ioError.
            // A timeout sets timedOut instead.
            Connection.Response response = Jsoup.connect(url)
                    .data("vid", link)
                    .data("vnm", name)
                    .method(Connection.Method.POST)
                    .execute();

            // parse() can also throw IOException, which is caught the same way.
            response.parse();
        } catch (SocketTimeoutException e) {
            timedOut = true;
        } catch (IOException e) {
            ioError = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
