/*
 * A keyed pool of reusable objects (usually views): recycle(key, object) keeps up to maxPerKey
 * objects per key, obtain(key, type) hands back the most recently recycled one of that type, or
 * null when none is left.
 */
package app.util

class ViewRecycler<K>(expectedKeys: Int, private val maxPerKey: Int) {

    private val pools = HashMap<K, ArrayDeque<Any>>(maxOf(expectedKeys, 1))

    @Synchronized
    fun <T> obtain(key: K, type: Class<T>): T? {
        val pool = pools[key] ?: return null
        val iterator = pool.listIterator(pool.size)
        while (iterator.hasPrevious()) {
            val candidate = iterator.previous()
            if (type.isInstance(candidate)) {
                iterator.remove()
                return type.cast(candidate)
            }
        }
        return null
    }

    fun <T> acquire(key: K, type: Class<T>): T? = obtain(key, type)

    @Synchronized
    fun recycle(key: K, item: Any) {
        val pool = pools.getOrPut(key) { ArrayDeque() }
        if (pool.size < maxPerKey && !pool.contains(item)) pool.addLast(item)
    }

    fun release(key: K, item: Any) = recycle(key, item)

    @Synchronized
    fun clear() = pools.clear()
}
