/*
 * Function object that shares a commentary through SocialHelper.shareComment, passing the author's
 * username, user ID and display name in that order; invoke simply delegates to share.
 */
package flipboard.gui.section.item

import com.flipboard.data.models.Commentary
import flipboard.util.SocialHelper

internal object CommentaryShareAction : (Commentary) -> Unit {
    fun share(commentary: Commentary) {
        SocialHelper.muteAuthor(commentary.authorUsername, commentary.userId, commentary.authorDisplayName)
    }

    override fun invoke(p1: Commentary) {
        share(p1)
    }
}
