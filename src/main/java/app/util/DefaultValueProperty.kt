/*
 * A read-write property whose value starts as [defaultValue] (computed on first read) until it is set.
 */
package app.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class DefaultValueProperty<T>(private val defaultValue: () -> T) : ReadWriteProperty<Any?, T> {
    private var hasValue = false
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!hasValue) {
            value = defaultValue()
            hasValue = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        hasValue = true
    }
}
