/*
 * Callback that asks the SectionPager to load one ad slot and then refresh the pager, in that
 * order.
 */
package flipboard.gui.section

import flipboard.service.FeedAdManager

internal class ItemLoadAction(
    private val pager: SectionPager,
    private val adSlot: FeedAdManager.AdSlot
) : () -> Unit {
    override fun invoke() {
        pager.loadAdSlot(adSlot)
        pager.refreshPager()
    }
}
