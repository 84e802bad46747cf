/*
 * Maps a commentary to its author username; a null username throws a NullPointerException.
 */
package commentary

import com.flipboard.data.models.Commentary

internal object CommentaryIdSelector : (Commentary) -> Any {
    override fun invoke(commentary: Commentary): Any = commentary.authorUsername!!
}
