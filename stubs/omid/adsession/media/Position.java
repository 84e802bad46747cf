// A stand-in for the IAB Open Measurement SDK's Position (the SDK is not available here): where a video ad plays relative to content.
package omid.adsession.media;

public enum Position {
    PREROLL,
    MIDROLL,
    POSTROLL,
    STANDALONE
}
