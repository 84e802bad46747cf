/*
 * Keeps at most maxSize recycled objects and drops the oldest when a new one overflows the list.
 */
package app.util

class ReusablePool<T : Any>(private val maxSize: Int) {
    /**
     * Sized maxSize + 1 because recycle adds before it trims.
     */
    val pool = ArrayList<T>(maxSize + 1)

    /** The pooled objects (the same list as [pool]). */
    val views: ArrayList<T> get() = pool

    @Synchronized
    fun recycle(reusable: T) {        with(pool) {
            add(reusable)
            if (size > maxSize) removeAt(0)
        }
    }
}
