/*
 * Switches whether the carousel's header wrapper or its view pager is drawn on top, keeping the
 * current choice in a shared atomic flag so each switch happens only once per change.
 */
package flipboard.gui

import java.util.concurrent.atomic.AtomicReference

internal class BringToFrontToggle(
    private val state: AtomicReference<Boolean?>,
    private val carousel: HomeCarouselView
) : Function1<Boolean, Unit> {

    // state holds whether the header wrapper is currently in front
    override fun invoke(isVisible: Boolean) {
        // A null state counts as not in front, so the first hidden call brings the header forward;
        // repeated calls with the same value do nothing.
        if (!isVisible && state.get() != true) {
            carousel.headerWrapper.bringToFront()
            state.set(true)
        } else if (isVisible && state.get() == true) {
            carousel.viewPager.bringToFront()
            state.set(false)
        }
    }
}
