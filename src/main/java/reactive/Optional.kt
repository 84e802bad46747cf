package reactive

/** A value that may be absent, for streams (Rx does not carry nulls). */
data class Optional<T>(val value: T?) {
    fun get(): T? = value

    fun orNull(): T? = value

    val isPresent: Boolean
        get() = value != null

    val isEmpty: Boolean
        get() = value == null

    companion object {
        @JvmStatic
        fun <T> empty(): Optional<T> = Optional(null)

        @JvmStatic
        fun <T> of(value: T?): Optional<T> = Optional(value)
    }
}
