/*
 * A no-argument callback that makes the video ad view's peek play button visible when invoked.
 */
package flipboard.gui.section.item

import android.view.View

internal class ShowVideoAction(private val view: VideoAdItemView) : Function0<Unit> {

    private fun showPeekPlayButton() {
        view.peekPlayButton().visibility = View.VISIBLE
    }

    override fun invoke() = showPeekPlayButton()
}
