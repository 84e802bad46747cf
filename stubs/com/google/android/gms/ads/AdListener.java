// A stand-in for the Google Mobile Ads SDK's AdListener (the SDK is not on the build's class path):
// the events of an ad request and of the loaded ad. With the stand-in loaders only
// onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
