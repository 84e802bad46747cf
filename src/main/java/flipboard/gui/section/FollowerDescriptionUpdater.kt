/*
 * Combines the follower count from a commentary result with a base description and posts the
 * joined text to the switcher's header view.
 */
package flipboard.gui.section

import flipboard.core.R
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

/**
 * Builds and updates follower description from API result
 */
internal class FollowerDescriptionUpdater(
    private val baseDescription: String?,
    private val fastSectionSwitcher: FastSectionSwitcher
) : Function1<CommentaryResult<FeedItem>, Unit> {

    override fun invoke(result: CommentaryResult<FeedItem>) {
        // Only the first profile metric of type follower is used; null metrics or no match leave
        // followerText null.
        val followerText = result.profileMetrics?.firstOrNull { it.type == "follower" }?.let { metric ->
            SectionTextHelper.getFollowerText(fastSectionSwitcher.activity, metric)
        }

        // With follower text F and base B, the result is F, the inline separator, then B; a null
        // or blank B gives just F; no F keeps B, even when B is null.
        val finalDescription = when {
            followerText == null -> baseDescription
            baseDescription == null || baseDescription.isBlank() -> followerText
            else -> "$followerText${fastSectionSwitcher.activity.getString(R.string.attribution_inline_activity_separator)}$baseDescription"
        }

        fastSectionSwitcher.apply {
            // Posting to the header view runs setDescription on the UI thread, whichever thread
            // delivers the result.
            headerView.post { headerView.setDescription(finalDescription) }
        }
    }
}
