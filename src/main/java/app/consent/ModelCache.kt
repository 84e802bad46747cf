/*
 * Keeps one lazily built instance per class. The block runs only on the first request for that
 * class.
 */
package app.consent

import java.util.LinkedHashMap

object ModelCache {

    private val modelsByClass: MutableMap<Class<*>, Any> = LinkedHashMap<Class<*>, Any>()

    fun <T : Any> getOrCreate(modelClass: Class<T>, block: () -> T): T {
        return modelsByClass.getOrPut(modelClass) {
            block()
        } as T
    }
}
