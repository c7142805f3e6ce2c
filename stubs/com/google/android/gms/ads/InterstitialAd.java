package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads interstitial (an ad service, not rebuilt): a load fetches
 * nothing and completes later on the main thread by calling the listener; show() shows nothing.
 */
public class InterstitialAd {
    private AdListener _listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (_listener != null) _listener.onAdLoaded();
        });
    }

    public void show() {
    }
}
