package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A read-write property whose value is made by [initializer] on first read (unless set before),
 * e.g. `var commentary: X by ValueDelegate { X() }`.
 */
class ValueDelegate<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
