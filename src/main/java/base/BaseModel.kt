package base

/**
 * Common base of the app's JSON models (the flipboard.model classes and the cached records).
 * The models are plain field holders read and written by [serialization.BinaryDecoder] (Gson).
 */
abstract class BaseModel
