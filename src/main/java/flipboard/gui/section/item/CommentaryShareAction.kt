/*
 * Function object that mutes a commentary's author through SocialHelper.muteAuthor, passing the
 * author's username, user ID and display name in that order; invoke simply delegates to muteAuthor.
 */
package flipboard.gui.section.item

import com.flipboard.data.models.Commentary
import flipboard.util.SocialHelper

internal object CommentaryShareAction : (Commentary) -> Unit {
    fun muteAuthor(commentary: Commentary) {
        SocialHelper.muteAuthor(commentary.authorUsername, commentary.userId, commentary.authorDisplayName)
    }

    override fun invoke(commentary: Commentary) {
        muteAuthor(commentary)
    }
}
