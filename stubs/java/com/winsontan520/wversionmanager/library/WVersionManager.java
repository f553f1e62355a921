// Stand-in for WVersionManager, for running the app here. Fetches JSON
// {"version_code": N, "content": "text"} and offers the update in a dialog.
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WVersionManager {
    private static final String IGNORED_KEY = "wversion_ignored";

    private final Activity activity;
    private String contentUrl;
    private String updateUrl;
    private String updateNowLabel = "Update now";
    private String ignoreLabel = "Ignore this version";
    private String remindLabel = "Remind me later";
    private OnReceiveListener listener;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setVersionContentUrl(String url) {
        contentUrl = url;
    }

    public void setUpdateUrl(String url) {
        updateUrl = url;
    }

    public void setUpdateNowLabel(String label) {
        updateNowLabel = label;
    }

    public void setIgnoreThisVersionLabel(String label) {
        ignoreLabel = label;
    }

    public void setRemindMeLaterLabel(String label) {
        remindLabel = label;
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        this.listener = listener;
    }

    public void checkVersion() {
        final String url = contentUrl;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                        return out.toString("UTF-8");
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    onResult(result);
                }
            }
        }.execute();
    }

    private void onResult(String result) {
        final int code;
        String content;
        int current;
        try {
            JSONObject json = new JSONObject(result);
            code = json.getInt("version_code");
            content = json.optString("content");
            current = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            return;
        }
        int ignored = PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(IGNORED_KEY, -1);
        if (code <= current || code == ignored || activity.isFinishing()) {
            return;
        }
        if (listener != null && !listener.onReceive(code, content)) {
            return;
        }
        // Remind me later only dismisses the dialog here, so the next check offers the update
        // again, while WVersionManager stores a reminder time and skips checks until it passes.
        new AlertDialog.Builder(activity)
                .setMessage(content)
                .setPositiveButton(updateNowLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no update URL set, Update now does nothing here, while
                        // WVersionManager falls back to the app's Google Play page.
                        if (updateUrl != null) {
                            activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                        }
                    }
                })
                .setNeutralButton(ignoreLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putInt(IGNORED_KEY, code).apply();
                    }
                })
                .setNegativeButton(remindLabel, null)
                .show();
    }
}
