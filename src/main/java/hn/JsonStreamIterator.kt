package hn

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.IOException
import java.io.Reader
import java.lang.reflect.Type

/**
 * Reads JSON values one at a time from a stream without loading it whole: either the elements
 * of a top-level array, or a run of top-level values one after the other (as a feed response
 * streams its items). [next] throws NoSuchElementException for a value that can't be decoded;
 * the iterator then goes on with the value after it.
 */
class JsonStreamIterator<T>(
    private val gson: Gson,
    reader: Reader,
    private val type: Type
) : Iterator<T>, Closeable {

    private val jsonReader = JsonReader(reader).apply { isLenient = true }
    private var started = false
    private var inArray = false
    private var finished = false

    private fun start() {
        if (started) return
        started = true
        try {
            if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
                jsonReader.beginArray()
                inArray = true
            }
        } catch (e: IOException) {
            finished = true
        } catch (e: IllegalStateException) {
            finished = true
        }
    }

    override fun hasNext(): Boolean {
        if (finished) return false
        start()
        if (finished) return false
        val more = try {
            val token = jsonReader.peek()
            if (inArray) token != JsonToken.END_ARRAY && token != JsonToken.END_DOCUMENT
            else token != JsonToken.END_DOCUMENT
        } catch (e: IOException) {
            false
        } catch (e: IllegalStateException) {
            false
        }
        if (!more) close()
        return more
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        val element = try {
            gson.getAdapter(JsonElement::class.java).read(jsonReader)
        } catch (e: RuntimeException) {
            // the stream itself is broken: nothing after this can be read
            close()
            throw NoSuchElementException(e.message).apply { initCause(e) }
        }
        try {
            @Suppress("UNCHECKED_CAST")
            return (gson.getAdapter(TypeToken.get(type)).fromJsonTree(element) as T?) ?: throw NoSuchElementException("null value")
        } catch (e: JsonParseException) {
            throw NoSuchElementException(e.message).apply { initCause(e) }
        } catch (e: IllegalStateException) {
            throw NoSuchElementException(e.message).apply { initCause(e) }
        } catch (e: NumberFormatException) {
            throw NoSuchElementException(e.message).apply { initCause(e) }
        }
    }

    override fun close() {
        finished = true
        try {
            jsonReader.close()
        } catch (e: IOException) {
        }
    }
}
