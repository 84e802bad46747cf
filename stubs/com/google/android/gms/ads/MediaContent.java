// A stand-in for the Google Mobile Ads SDK's MediaContent (not available from Maven Central):
// the media (image or video) of a native ad. The app's ad stand-ins never fill, so no instance exists.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    float getAspectRatio();

    float getDuration();

    float getCurrentTime();

    boolean hasVideoContent();

    VideoController getVideoController();

    Drawable getMainImage();

    void setMainImage(Drawable image);
}
