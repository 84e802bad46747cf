/*
 * Keeps at most maxSize recycled objects and drops the oldest when a new one overflows the list.
 */
package app.util

class ReusablePool(private val maxSize: Int) {
    /**
     * Sized maxSize + 1 because recycle adds before it trims.
     */
    val pool = ArrayList<Any>(maxSize + 1)

    @Synchronized
    fun recycle(reusable: Any) {        with(pool) {
            add(reusable)
            if (size > maxSize) removeAt(0)
        }
    }
}
