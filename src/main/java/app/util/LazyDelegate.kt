/*
 * Wraps a property delegate whose creation is deferred until the property is first read or
 * written. kotlin.lazy builds it once, by default under synchronization, and every get and set
 * then forwards to that same instance.
 */
package app.util

import flipboard.service.FlipboardManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyDelegate<T : ReadWriteProperty<in Any?, V>, V>(private val initializer: () -> T) : ReadWriteProperty<Any?, V> {
    // Built once per app: the test host runs one app after another in the same process
    private var built: Pair<Any?, T>? = null
    private val lazyValue: T
        @Synchronized get() {
            val app = runCatching { FlipboardManager.instance }.getOrNull()
            return built?.takeIf { it.first === app }?.second ?: initializer().also { built = app to it }
        }

    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return lazyValue.getValue(thisRef, property)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        lazyValue.setValue(thisRef, property, value)
    }
}
