// A stand-in for the IAB Open Measurement SDK's Owner (the SDK is not available here): which layer reports an event.
package omid.adsession;

public enum Owner {
    NATIVE,
    JAVASCRIPT,
    NONE
}
