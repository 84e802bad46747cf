package json

import com.google.gson.Gson
import serialization.BinaryDecoder

/** The JSON mappers handed to Retrofit converters. */
object JsonMappers {
    /** The app's shared Gson instance. */
    @JvmStatic
    fun defaultMapper(): Gson = BinaryDecoder.getGson()
}
