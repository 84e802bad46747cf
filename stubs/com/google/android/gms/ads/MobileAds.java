// A stand-in for the Google Mobile Ads SDK's MobileAds (the real SDK is not available here): initialising
// does nothing, so no ad is ever loaded ("no fill").
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
