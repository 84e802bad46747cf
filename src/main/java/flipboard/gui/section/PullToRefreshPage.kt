/*
 * Shows a pull-to-refresh hint whose arrow turns and whose text swaps when willRefresh changes.
 * Setting it to true rotates the arrow by 180 degrees over 300 ms and shows stateOverFlipTextId.
 * Setting it back rotates by -180 degrees and shows stateNotOverFlipTextId.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView

/**
 * Pull-to-refresh page with a rotating arrow and a hint text.
 */
class PullToRefreshPage : RelativeLayout {

    private val arrowView by bindView<View>(R.id.pull_to_refresh_arrow)
    val textView by bindView<FLTextView>(R.id.pull_to_refresh_text)
    /**
     * A new text id takes effect only at the next willRefresh change, and the text currently shown
     * stays as it is.
     */
    var stateNotOverFlipTextId = R.string.flip_down_to_refresh
    var stateOverFlipTextId = R.string.release_to_refresh

    var willRefresh: Boolean = false
        set(willitrefresh ) {
            // Assigning the same value again does nothing, so rotations always alternate and the
            // arrow rests either at its start angle or 180 degrees from it.
            if (willitrefresh != field) {
                field = willitrefresh
                if (willitrefresh) {
                    arrowView.animate().rotationBy(180f).setDuration(300).start()
                    textView.setText(stateOverFlipTextId)
                } else {
                    arrowView.animate().rotationBy(-180f).setDuration(300).start()
                    textView.setText(stateNotOverFlipTextId)
                }
            }
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

}
