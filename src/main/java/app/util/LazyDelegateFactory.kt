/*
 * Shorthand for LazyDelegate that lets both type parameters be inferred from the initializer.
 */
package app.util

import kotlin.properties.ReadWriteProperty

@Suppress("NOTHING_TO_INLINE")
inline fun <T : ReadWriteProperty<in Any?, V>, V> lazyProperty(
    noinline initializer: () -> T
) = LazyDelegate(initializer)

@Suppress("NOTHING_TO_INLINE")
inline fun <T : ReadWriteProperty<in Any?, V>, V> lazyPreference(
    noinline initializer: () -> T
) = LazyDelegate(initializer)

/** The same shorthand for callers writing `LazyDelegateFactory.lazyProperty { .. }`. */
object LazyDelegateFactory {
    fun <T : ReadWriteProperty<in Any?, V>, V> lazyProperty(initializer: () -> T) = LazyDelegate(initializer)
    fun <T : ReadWriteProperty<in Any?, V>, V> lazyPrefs(initializer: () -> T) = LazyDelegate(initializer)
}
