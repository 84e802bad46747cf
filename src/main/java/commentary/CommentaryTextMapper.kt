/*
 * Maps a commentary to its id as the key, throwing when the id is null.
 */
package commentary

import com.flipboard.data.models.Commentary

internal object CommentaryTextMapper : (Commentary) -> Any {
    override fun invoke(commentary: Commentary): Any = commentary.id!!
}
