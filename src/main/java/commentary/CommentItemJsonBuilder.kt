/*
 * Adds the comment item to a JSON object builder, keyed by its social id and encoded with the
 * shared JSON settings.
 */
package commentary

import app.json.settings.JsonSettings
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.encodeToJsonElement

internal class CommentItemJsonBuilder constructor(private val item: CommentItem) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        val json = JsonSettings.json
        builder.put(item.socialId, json.encodeToJsonElement(item))
    }
}
