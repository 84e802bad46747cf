/*
 * Gson type token that carries the List<String> type for generic deserialization.
 */
package flipboard.service

class StringListType internal constructor() : com.google.gson.reflect.TypeToken<List<String>>()
