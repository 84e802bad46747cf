/*
 * Opens the comment, flip or like view for a feed item. The three public entry points only fix the
 * view mode and defaults, then share one routine that a feature setting sends either to the newer
 * commentary screen or to the legacy comments activity.
 */
package comments

import commentary.CommentViewMode
import commentary.CommentaryPresenter
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import app.settings.FeatureSettingsFragment

object CommentLauncher {

    private fun openCommentary(viewMode: CommentViewMode,
                               activity: FlipboardActivity,
                               section: Section, item: FeedItem,
                               navFrom: String,
                               expandedComments: Boolean,
                               showKeyboard: Boolean,
                               isMagazineComment: Boolean,
                               alwaysOpen: Boolean) {
        // When the legacy sheet is off, the request from CommentMapper serves only as a gate: a
        // null result (no id, social activity id or service) opens nothing, and so does a hidden
        // activity unless alwaysOpen is set.
        if(!FeatureSettingsFragment.isLegacyCommentsSheet()) {
            val builder = CommentMapper.buildRequest(activity, item, section, isMagazineComment, navFrom)
            if(builder != null && (alwaysOpen || activity.isVisible)) {
                val intent =  CommentaryPresenter.buildIntent(activity, item, section,
                    viewMode, showKeyboard,
                    isMagazineComment, navFrom)
                activity.startActivity(intent)
            }
            return
        }
        // The legacy screen takes expandedComments but ignores view mode and keyboard, so flips
        // and likes land on plain comments.
        val intent = CommentsActivity.createIntent(activity, section, item, navFrom, expandedComments)
        activity.startActivity(intent)
        // Passing 0 for both animations opens the legacy screen without transition.
        activity.overridePendingTransition(0, 0)

    }

    fun openComments(activity: FlipboardActivity,
                     section: Section, item: FeedItem,
                     navFrom: String,
                     expandedComments: Boolean,
                     showKeyboard: Boolean,
                     isMagazineComment: Boolean,
                     alwaysOpen: Boolean) {
        openCommentary(CommentViewMode.COMMENTS, activity, section, item, navFrom,
            expandedComments, showKeyboard, isMagazineComment, alwaysOpen)
    }

    /**
     * Flips and likes never expand comments or raise the keyboard, and by default open only while
     * the activity is visible.
     */
    fun openFlips(activity: FlipboardActivity,
                  section: Section, item: FeedItem,
                  navFrom: String,
                  isMagazineComment: Boolean,
                  alwaysOpen: Boolean = false) {
        openCommentary(CommentViewMode.FLIPS, activity, section, item, navFrom,
            false, false, isMagazineComment, alwaysOpen)
    }

    fun openLikes(activity: FlipboardActivity,
                  section: Section, item: FeedItem,
                  navFrom: String,
                  isMagazineComment: Boolean,
                  alwaysOpen: Boolean = false) {
        openCommentary(CommentViewMode.LIKES, activity, section, item, navFrom,
            false, false, isMagazineComment, alwaysOpen)
    }


}
