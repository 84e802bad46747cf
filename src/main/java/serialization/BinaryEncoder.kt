package serialization

/** `BinaryEncoder.encode(value)`: the app's one codec, [BinaryDecoder]. */
typealias BinaryEncoder = BinaryDecoder
