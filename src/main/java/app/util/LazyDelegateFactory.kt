/*
 * Shorthand for LazyDelegate that lets both type parameters be inferred from the initializer.
 */
package app.util

import kotlin.properties.ReadWriteProperty

@Suppress("NOTHING_TO_INLINE")
inline fun <T : ReadWriteProperty<in Any?, V>, V> lazyProperty(
    noinline initializer: () -> T
) = LazyDelegate(initializer)
