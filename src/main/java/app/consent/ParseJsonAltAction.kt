/*
 * Parses tcf_version as a JSON object and returns its re-serialized text. Malformed input throws
 * JSONException.
 */
package app.consent

import org.json.JSONObject

internal class ParseJsonAltAction(private val tcf_version: String) : Function0<String> {
    override fun invoke(): String = JSONObject(tcf_version).toString()
}
