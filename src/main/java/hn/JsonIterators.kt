@file:JvmName("JsonIterators")

package hn

import com.google.gson.reflect.TypeToken
import serialization.BinaryDecoder
import java.io.InputStream

/** Streams the JSON values of this stream as [type] (see [JsonStreamIterator]). */
fun <T> InputStream.toJsonIterator(type: Class<T>): JsonStreamIterator<T> =
    BinaryDecoder.fromJsonStreaming(this, type)

/** Streams the JSON values of this stream as the generic type of [type]. */
fun <T> InputStream.toGsonJsonIterator(type: TypeToken<T>): JsonStreamIterator<T> =
    BinaryDecoder.fromJsonStreamingGson(this, type)

/** One line per element, for log and crash messages. */
fun Iterable<*>.toListString(): String = joinToString(separator = "\n") { BinaryDecoder.describe(it) }
