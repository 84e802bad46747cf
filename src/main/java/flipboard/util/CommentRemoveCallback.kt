/*
 * Reports the comment through SocialHelper when the dialog's positive button is chosen, then tells
 * the flag listener.
 */
package flipboard.util

import android.view.View
import androidx.fragment.app.DialogFragment
import dialog.DialogCallback
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.Section

class CommentRemoveCallback(
    private val commentary: Commentary,
    private val section: Section,
    private val item: FeedItem,
    private val view: View,
    private val flagListener: SocialHelper.FlagCommentListener
) : DialogCallback() {

    override fun onPositive(dialog: DialogFragment) {
        SocialHelper.reportComment(commentary, section, item, view)
        // The listener runs once the report call returns, whether or not that report later
        // succeeds.
        flagListener.onFlag()
    }

}
