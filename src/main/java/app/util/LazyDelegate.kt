/*
 * Wraps a property delegate whose creation is deferred until the property is first read or
 * written. kotlin.lazy builds it once, by default under synchronization, and every get and set
 * then forwards to that same instance.
 */
package app.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyDelegate<T : ReadWriteProperty<in Any?, V>, V>(private val initializer: () -> T) : ReadWriteProperty<Any?, V> {
    private val lazy = kotlin.lazy { initializer() }
    private val lazyValue get() = lazy.value

    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return lazyValue.getValue(thisRef, property)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        lazyValue.setValue(thisRef, property, value)
    }
}
