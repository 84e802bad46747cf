package json

/**
 * Gives the JSON key of a model field (or the JSON value of an enum constant) when it differs
 * from the Kotlin/Java name, e.g. `@JsonName("private") public boolean _private;`.
 * Read by the Gson instance of [serialization.BinaryDecoder].
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class JsonName(val value: String)
