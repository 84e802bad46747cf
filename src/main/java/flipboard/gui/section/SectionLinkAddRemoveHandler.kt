/*
 * Keeps a caller-owned link set in step with a checkbox: checked adds the link, unchecked removes
 * it.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

class SectionLinkAddRemoveHandler(private val links: MutableSet<FeedSectionLink>, private val link: FeedSectionLink) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) {
            links.add(link)
        } else {
            links.remove(link)
        }
    }
}
