package util

/** A value that may be absent, for streams (Rx does not carry nulls). */
data class Optional2<T>(val value: T?) {
    fun get(): T? = value

    fun orNull(): T? = value

    val isPresent: Boolean
        get() = value != null

    val isEmpty: Boolean
        get() = value == null

    companion object {
        @JvmStatic
        fun <T> empty(): Optional2<T> = Optional2(null)

        @JvmStatic
        fun <T> of(value: T?): Optional2<T> = Optional2(value)
    }
}
