/*
 * A two-state icon button (for example up/down votes): an FLChameleonImageView whose checked state
 * picks its checked color.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet

class FLChameleonToggleButton : FLChameleonImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
