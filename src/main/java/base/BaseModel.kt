package base

/**
 * Common base of the app's JSON models (the flipboard.model classes and the cached records).
 * The models are plain field holders read and written by [serialization.BinaryDecoder] (Gson).
 * They are Serializable so they can ride in intents and saved state as they are.
 */
abstract class BaseModel : java.io.Serializable {
    /** The model's JSON, the string form its callers store and decode again. */
    override fun toString(): String = serialization.BinaryDecoder.toJson(this)
}
