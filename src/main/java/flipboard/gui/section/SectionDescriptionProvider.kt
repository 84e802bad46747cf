/*
 * Maps an optional follower metric to the section's description text, serving as an Rx function.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Function
import flipboard.model.FeedSectionLink
import flipboard.model.Metric
import flipboard.core.R
import util.Optional2

/**
 * Builds the section description from the optional metric and the link's description
 */
internal class SectionDescriptionProvider(
    private val feedSectionLink: FeedSectionLink?,
    private val fastSectionSwitcher: FastSectionSwitcher
) : Function<Optional2<Metric>, String> {

    override fun apply(optionalMetric: Optional2<Metric>): String {
        // The result is checked for null below; a null metric simply means no follower text.
        val metric = optionalMetric.get()
        val followersText = if (metric != null) {
            SectionTextHelper.getFollowerText(fastSectionSwitcher.activity, metric)
        } else {
            null
        }
        // A missing link or description becomes an empty string, so the result is never null.
        val description = feedSectionLink?.description ?: ""

        // With follower text F and description D, the result is F, the separator, then D; a blank
        // D gives just F; no F gives D.
        return if (followersText == null) {
            description
        } else if (!description.isBlank()) {
            "$followersText${fastSectionSwitcher.activity.getString(R.string.attribution_inline_activity_separator)}$description"
        } else {
            followersText
        }
    }
}
