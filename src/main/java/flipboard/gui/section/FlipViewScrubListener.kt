/*
 * Moves the flip view to each page the scrubber reports, passing false to flipToPage; the end of a
 * scrub needs no action.
 */
package flipboard.gui.section

import flipboard.flip.FlipView

class FlipViewScrubListener(private val flipView: FlipView) : SectionScrubber.ScrubberListener {
    override fun onPositionChanged(position: Int) {
        this.flipView.flipToPage(position, false)
    }

    override fun onScrubbingFinished() {
        // Nothing
    }
}
