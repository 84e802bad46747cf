/*
 * Parses tcf_version as JSON and returns it re-serialized. Malformed input throws JSONException.
 */
package app.consent

import org.json.JSONObject

internal class ParseJsonAction(private val tcf_version: String) : Function0<String> {
    override fun invoke(): String = JSONObject(tcf_version).toString()
}
