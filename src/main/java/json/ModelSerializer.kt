package json

/** `ModelSerializer.toJson(model)`: the app's one codec, [serialization.BinaryDecoder]. */
typealias ModelSerializer = serialization.BinaryDecoder
