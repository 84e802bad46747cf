package json

import hn.JsonStreamIterator

/** Adapters from a JSON value stream to the collection types Rx and Kotlin take. */
object JsonStreams {
    /** A one-shot Iterable over the stream; values that can't be decoded are skipped. */
    @JvmStatic
    fun <T> toIterable(iterator: JsonStreamIterator<T>): Iterable<T> = Iterable {
        object : Iterator<T> {
            private var pending: T? = null
            private var hasPending = false

            override fun hasNext(): Boolean {
                while (!hasPending && iterator.hasNext()) {
                    try {
                        pending = iterator.next()
                        hasPending = true
                    } catch (e: NoSuchElementException) {
                        // skip the undecodable value
                    }
                }
                return hasPending
            }

            override fun next(): T {
                if (!hasNext()) throw NoSuchElementException()
                hasPending = false
                @Suppress("UNCHECKED_CAST")
                return pending as T
            }
        }
    }
}
