/*
 * Sliding title source with zero entries, whose per-index queries return no images, an empty title
 * and false flags.
 */
package flipboard.gui.board

import flipboard.model.Image

class EmptySlidingTitleAdapter : SlidingTitleLayout.Elements {
    override fun getCount() = 0

    override fun getImage(position: Int): Image? = null

    override fun getSecondaryImage(position: Int): Image? = null

    override fun getTitle(position: Int) = ""

    override fun isFixedWidth(position: Int) = false

    override fun isDisabled(position: Int) = false
}
