// A stand-in for the Google Mobile Ads SDK's NativeCustomFormatAd (not available from Maven
// Central): a native ad of a publisher-defined format, read asset by asset. The app's ad
// stand-ins never fill, so no instance exists.
package com.google.android.gms.ads.nativead;

import android.view.View;

import com.google.android.gms.ads.MediaContent;

import java.util.List;

public interface NativeCustomFormatAd {
    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    List<String> getAvailableAssetNames();

    String getCustomFormatId();

    MediaContent getMediaContent();

    void performClick(String assetName);

    void recordImpression();

    void destroy();

    DisplayOpenMeasurement getDisplayOpenMeasurement();

    /** Open Measurement of the ad's display: the view to measure, then start. */
    interface DisplayOpenMeasurement {
        void setView(View view);

        boolean start();
    }

    /** Told when an ad of a custom format loads (the stand-in loaders never load one). */
    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    /** Told when an asset of a custom-format ad is clicked. */
    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
