// A stand-in for the IAB Open Measurement SDK's PlayerState (the SDK is not available here): the size state of a video player.
package omid.adsession.media;

public enum PlayerState {
    MINIMIZED,
    COLLAPSED,
    NORMAL,
    EXPANDED,
    FULLSCREEN
}
