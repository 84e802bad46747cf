package json

/** `JsonParser.parse(json, Type::class.java)`: the app's one codec, [serialization.BinaryDecoder]. */
typealias JsonParser = serialization.BinaryDecoder
