// A stand-in for the Google Mobile Ads SDK's OnAdManagerAdViewLoadedListener (the SDK is not on the
// build's class path): told when a banner of a combined request loads, which the stand-in loaders
// never do.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adManagerAdView);
}
