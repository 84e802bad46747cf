// A stand-in for the IAB Open Measurement SDK's CreativeType (the SDK is not available here): the kind of ad creative measured.
package omid.adsession;

public enum CreativeType {
    DEFINED_BY_JAVASCRIPT,
    HTML_DISPLAY,
    NATIVE_DISPLAY,
    VIDEO,
    AUDIO
}
