// Stand-in for the StartApp SDK's StartAppAd: never fills; isReady() is false, a load with a listener ends in
// onFailedToReceiveAd, showAd() shows nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {

    public StartAppAd(Context context) {
    }

    public static void init(Context context, String publisherId, String appId) {
    }

    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }

    public void loadAd() {
    }

    public void loadAd(final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(StartAppAd.this);
            }
        });
    }
}
