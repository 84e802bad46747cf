package model

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONStringer

/** A model that reads itself from, and writes itself to, org.json. */
interface JsonModel {
    fun readJson(json: JSONObject)

    /** Writes the model's fields (the caller opens and closes the JSON object). */
    @Throws(JSONException::class)
    fun writeJson(stringer: JSONStringer)
}
