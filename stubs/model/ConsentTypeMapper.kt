// A stand-in for the Sourcepoint consent library's mapping of a message kind to the kind of view it
// is shown in (no registry serves the library).
package model

/** The view a consent message is shown in: the mobile web view or the TV (OTT) one. */
enum class MessageType {
    MOBILE,
    OTT,
}

object ConsentTypeMapper {
    fun map(source: ConsentSource): MessageType = when (source) {
        ConsentSource.OTT, ConsentSource.NATIVE_OTT -> MessageType.OTT
        else -> MessageType.MOBILE
    }
}
