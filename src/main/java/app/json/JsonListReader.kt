package app.json

import hn.JsonStreamIterator

/** Reads a whole JSON stream into a list, skipping values that can't be decoded, then closes it. */
object JsonListReader {
    @JvmStatic
    fun <T> readAll(iterator: JsonStreamIterator<T>): List<T> {
        val list = ArrayList<T>()
        try {
            while (iterator.hasNext()) {
                try {
                    list.add(iterator.next())
                } catch (e: NoSuchElementException) {
                    // a value that doesn't decode is left out
                }
            }
        } finally {
            iterator.close()
        }
        return list
    }
}

/** All decodable values of the stream, in order. */
fun <T> JsonStreamIterator<T>.toList(): List<T> = JsonListReader.readAll(this)
