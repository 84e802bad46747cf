/*
 * Sliding title source with zero entries, whose per-index queries return no images, an empty title
 * and false flags.
 */
package flipboard.gui.board

import flipboard.model.Image

class EmptySlidingTitleAdapter : SlidingTitleLayout.Elements {
    override fun getCount() = 0

    override fun getImage(i: Int): Image? = null

    override fun getSecondaryImage(i: Int): Image? = null

    override fun getTitle(i: Int) = ""

    override fun isFixedWidth(i: Int) = false

    override fun isDisabled(i: Int) = false
}
