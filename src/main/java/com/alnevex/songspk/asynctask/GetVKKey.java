/*
 * Passes a link to a bundled local HTML page running in a WebView, calls the page's decodeSecret
 * function with it once the page loads, and receives the answer through a JavaScript bridge. The
 * work starts in onPreExecute, which runs on the UI thread where the WebView is built, while
 * doInBackground does nothing. The page answers by calling showToast on the object registered as
 * "android", which forwards the string to the delegate's finishCheck.
 */
package com.alnevex.songspk.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GetVKKey extends AsyncTask<Void, Void, Void> {
    private String url;
    private Context context;
    public AsyncCheck delegate = null;

    public GetVKKey(Context context, String dl) {
        this.context = context;
        url = dl;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Removes every "mp@vk" occurrence, so "mp@vkabc" becomes "abc".
        url = url.replaceAll("mp@vk", "");
        final WebView webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The bridge is registered before the page loads, so the page script can reach it as
        // "android".
        webView.addJavascriptInterface(new WebAppInterface(context), "android");
        webView.loadUrl("file:///android_asset/vk.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Inside the client, url is the parameter naming the loaded page, so the field is
                // read through GetVKKey.this.url. It is escaped and placed inside single quotes.
                String jsurl = "javascript:decodeSecret('" + escapeJsString(GetVKKey.this.url) + "')";
                Log.d("jsUrl", jsurl);
                webView.loadUrl(jsurl);
            }
        });
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        return sb.toString();
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // receives the result from the page script
            Log.d("MMRInterface", toast);
            if (delegate != null) {
                // The string from the page is passed to finishCheck unchanged.
                delegate.finishCheck(toast);
            }
        }
    }
}
