package wn

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/** Keeps the values of a [DiskCache] in memory once read or written, so repeated reads skip the disk. */
class ObjectCache(private val disk: DiskCache) {
    private val memory = HashMap<String, Any>()

    @Synchronized
    fun put(key: String, value: Any?) {
        if (value == null) memory.remove(key) else memory[key] = value
        disk.put(key, value)
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> get(key: String, type: Type): T? =
        (memory[key] as T?) ?: disk.get<T>(key, type)?.also { memory[key] = it as Any }

    fun <T> get(key: String, type: Class<T>): T? = get<T>(key, type as Type)

    fun <T> get(key: String, type: TypeToken<T>): T? = get<T>(key, type.type)

    @Synchronized
    fun remove(key: String) {
        memory.remove(key)
        disk.remove(key)
    }

    @Synchronized
    fun clear() {
        memory.clear()
        disk.clear()
    }

    /** The values held in memory, by key. */
    @Synchronized
    fun getAll(): Map<String, Any?> = HashMap(memory)
}
