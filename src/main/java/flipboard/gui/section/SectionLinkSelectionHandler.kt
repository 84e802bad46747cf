/*
 * Adds the link to the shared set when active and removes it otherwise; repeated calls leave the
 * set unchanged.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

class SectionLinkSelectionHandler(private val links: MutableSet<FeedSectionLink>, private val link: FeedSectionLink) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        if (active) {
            links.add(link)
        } else {
            links.remove(link)
        }
    }
}
