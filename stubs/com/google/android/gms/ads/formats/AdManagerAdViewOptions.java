// A stand-in for the Google Mobile Ads SDK's AdManagerAdViewOptions (the SDK is not on the build's
// class path): options of the banners of a combined request.
package com.google.android.gms.ads.formats;

public final class AdManagerAdViewOptions {
    private final boolean manualImpressionsEnabled;

    private AdManagerAdViewOptions(Builder builder) {
        manualImpressionsEnabled = builder.manualImpressionsEnabled;
    }

    public boolean getManualImpressionsEnabled() {
        return manualImpressionsEnabled;
    }

    public static final class Builder {
        private boolean manualImpressionsEnabled;

        public Builder setManualImpressionsEnabled(boolean enabled) {
            manualImpressionsEnabled = enabled;
            return this;
        }

        public AdManagerAdViewOptions build() {
            return new AdManagerAdViewOptions(this);
        }
    }
}
