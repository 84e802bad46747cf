package json

/** JSON helpers under the name some callers use: the app's one codec, [serialization.BinaryDecoder]. */
typealias JsonHelper = serialization.BinaryDecoder
