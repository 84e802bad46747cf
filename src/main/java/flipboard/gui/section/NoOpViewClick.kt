package flipboard.gui.section

import android.view.View

internal object NoOpViewClick : (View) -> Unit {
    override fun invoke(p1: View) = Unit
}
