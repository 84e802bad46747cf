/*
 * Launches the section a feed item points to, using its remote id, feed type, title, service and
 * small image URL, with fast_section_switcher as the navigation origin.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Opens the feed item's section, if it has a remote id
 */
internal class OpenItemSectionAction(
    private val item: FeedItem,
    private val fastSectionSwitcher: FastSectionSwitcher
) : Function0<Unit> {

    override fun invoke() {
        // A null remote id makes the action a silent no-op.
        item.remoteid?.let { remoteId ->
            SectionLauncher.factory.fromSectionIdWithUsage(
                sectionId = remoteId,
                feedType = item.feedType,
                title = item.title,
                service = item.service,
                imageURL = item.image?.smallURL
            ).launch(
                context = fastSectionSwitcher.activity,
                navFrom = "fast_section_switcher"
            )
        }
    }
}
