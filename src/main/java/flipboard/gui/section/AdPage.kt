package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.item.AdItemView
import flipboard.model.Ad
import flipboard.service.Section

/**
 * A section page showing one full-page [ad]; its [AdItemView] is the page's only item holder.
 */
class AdPage(
    activity: FlipboardActivity,
    group: Group,
    section: Section,
    parentSection: Section?,
    navFrom: String,
    val ad: Ad
) : BaseSectionView(activity, group, section, parentSection, null, navFrom) {

    /** Adds the view that renders [ad] as the page's item. */
    fun attachAdView(adItemView: AdItemView) {
        addItemViewHolder(adItemView)
    }
}
