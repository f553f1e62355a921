// Stand-in for Google Mobile Ads, for running the app here: loads at once, and showing closes.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Calls onAdClosed at once without showing anything, while Google Mobile Ads reports the close
     * only after its ad is dismissed.
     */
    public void show() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
