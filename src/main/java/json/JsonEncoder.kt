package json

/** `JsonEncoder.encode(value)`: the app's one codec, [serialization.BinaryDecoder]. */
typealias JsonEncoder = serialization.BinaryDecoder
