// A stand-in for the IAB Open Measurement SDK's ImpressionType (the SDK is not available here): what counts as an impression.
package omid.adsession;

public enum ImpressionType {
    DEFINED_BY_JAVASCRIPT,
    UNSPECIFIED,
    LOADED,
    BEGIN_TO_RENDER,
    ONE_PIXEL,
    VIEWABLE,
    AUDIBLE,
    OTHER
}
