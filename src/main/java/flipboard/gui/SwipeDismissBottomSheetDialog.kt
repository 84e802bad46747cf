/*
 * A bottom sheet dialog whose swipe-to-hide can be switched on or off.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R

class SwipeDismissBottomSheetDialog(context: Context, theme: Int = R.style.BottomSheetTheme) : BottomSheetDialog(context, theme) {
    private var swipeDismissable: Boolean = true

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // The base dialog's setCancelable can change whether the sheet can be hidden, so the
        // stored swipe choice is applied again afterwards.
        setSwipeDismissable(swipeDismissable)
    }

    fun setSwipeDismissable(isSwipeDismissable: Boolean) {
        swipeDismissable = isSwipeDismissable
        behavior.isHideable = isSwipeDismissable
    }
}
