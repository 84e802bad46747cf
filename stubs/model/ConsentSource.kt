// A stand-in for the Sourcepoint consent library's consent message kinds (no registry serves the
// library): web messages (TCFv2, OTT), native OTT and native in-app messages.
package model

enum class ConsentSource {
    TCFv2,
    OTT,
    NATIVE_OTT,
    NATIVE_IN_APP,
    UNKNOWN,
}
