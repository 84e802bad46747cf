// A stand-in for the Google Mobile Ads SDK's ResponseInfo (not available from Maven Central):
// details of the network that served an ad. The app's ad stand-ins never fill, so no instance exists.
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return null;
    }

    public String getResponseId() {
        return null;
    }
}
