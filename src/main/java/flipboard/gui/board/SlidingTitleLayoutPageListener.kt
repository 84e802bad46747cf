/*
 * Forwards ViewPager scroll progress to a sliding title layout, ignoring page positions that have
 * no matching title child.
 */
package flipboard.gui.board

import androidx.viewpager.widget.ViewPager

class SlidingTitleLayoutPageListener(private val titleLayout: SlidingTitleLayout) :
    ViewPager.OnPageChangeListener {
    private var scrollState = ViewPager.SCROLL_STATE_IDLE

    override fun onPageScrolled(pos: Int, offset: Float, offsetPixels: Int) {
        val count = SlidingTitleLayout.getContainer(titleLayout).childCount
        if (count != 0 && pos in 0..count - 1) {
            SlidingTitleLayout.applyPageScroll(titleLayout, pos, offset)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
    }

    /**
     * Selections made during a drag or settle are skipped, because onPageScrolled already tracks
     * them; only selections arriving while idle snap the titles to offset zero.
     */
    override fun onPageSelected(pos: Int) {
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) SlidingTitleLayout.applyPageScroll(titleLayout, pos, 0F)
    }
}
