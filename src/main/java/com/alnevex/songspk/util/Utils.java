package com.alnevex.songspk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mehdi.sakout.aboutpage.AboutPageUtils;

/**
 * Helpers shared by the screens, tasks and services.
 */
public class Utils {

    /**
     * The app's Facebook page, the one the about page opens too.
     */
    public static final String FACEBOOK_PAGE_ID = "000000000000000";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Reads the whole stream as UTF-8 and closes it
    public static String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    // From the URL's file extension; null when it has none or the type is unknown
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Opens link in the Facebook app when it is installed, else in the browser. An empty or
     * missing link means the app's own page.
     */
    public static Intent getOpenFacebookIntent(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (AboutPageUtils.isAppInstalled(context, "com.facebook.katana")) {
            intent.setPackage("com.facebook.katana");
            intent.setData(Uri.parse(TextUtils.isEmpty(link) ? "fb://page/" + FACEBOOK_PAGE_ID : link));
        } else {
            intent.setData(Uri.parse(TextUtils.isEmpty(link) ? "https://m.facebook.com/" + FACEBOOK_PAGE_ID : link));
        }
        return intent;
    }

    // App version, Android version and device, appended to support emails
    public static String genConfig(Context context) {
        String appVersion = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "\n\n-----\nApp version: " + appVersion
                + "\nAndroid version: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL;
    }
}
