// A stand-in for the Google Mobile Ads SDK's AdSize (the SDK is not on the build's class path): the
// width and height of a banner ad, in dp.
package com.google.android.gms.ads;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
