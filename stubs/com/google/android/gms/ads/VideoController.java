// A stand-in for the Google Mobile Ads SDK's VideoController (the SDK is not on the build's class
// path): playback control of a native ad's video. The app's ad stand-ins never fill, so no video
// ever plays; the controller only keeps the state it is given.
package com.google.android.gms.ads;

public final class VideoController {
    private boolean muted = true;
    private VideoLifecycleCallbacks videoLifecycleCallbacks;

    public void play() {
    }

    public void pause() {
    }

    public void mute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isCustomControlsEnabled() {
        return false;
    }

    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() {
        return videoLifecycleCallbacks;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        videoLifecycleCallbacks = callbacks;
    }

    /** Events of the video's playback. */
    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {
        }

        public void onVideoPlay() {
        }

        public void onVideoPause() {
        }

        public void onVideoEnd() {
        }

        public void onVideoMute(boolean muted) {
        }
    }
}
