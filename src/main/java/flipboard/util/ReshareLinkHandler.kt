/*
 * Takes a pair whose second value is a source URL. It builds a section link for the section with
 * that URL and opens the flip flow for it.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.utils.ConversionHelper
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer

class ReshareLinkHandler(
    private val section: Section,
    private val activity: FlipboardActivity,
    private val reason: String
    ) : Consumer<Pair<String, String>> {

    override fun accept(link: Pair<String, String>) {
        // The pair's first value is ignored.
        val (_, sourceURL) = link
        val feedSectionLink: FeedSectionLink = ConversionHelper.sectionToFeedSectionLink(section, section.sectionLinkId)
        feedSectionLink.sourceURL = sourceURL
        SocialHelper.openFlipItem(activity, "flipboard", section, FeedItem(feedSectionLink), reason, null)
    }
}
