package json

import org.json.JSONException
import org.json.JSONStringer

/** Writes single fields with org.json's streaming writer. */
object JsonFields {
    /** Writes `"key": value`, leaving the field out when the value is null. */
    @JvmStatic
    @Throws(JSONException::class)
    fun write(stringer: JSONStringer, key: String, value: Any?) {
        if (value != null) {
            stringer.key(key).value(value)
        }
    }
}
