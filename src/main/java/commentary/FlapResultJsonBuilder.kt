package commentary

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

// Fills a JSON object with the extras and, when present, the flap error and the comment item
internal class FlapResultJsonBuilder constructor(
    private val result: FlapResult?,
    private val commentItem: CommentItem?,
    private val extras: Map<String, String>
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("extras", ExtrasJsonBuilder(extras))
        result?.let {
            builder.putJsonObject("flapError", FlapErrorJsonBuilder(it))
        }
        commentItem?.let {
            builder.putJsonObject("commentItem", CommentItemJsonBuilder(it))
        }
    }
}
