/*
 * Shared View click handler that ignores the view and does nothing.
 */
package flipboard.gui.section

import android.view.View

internal object NoOpViewClick : (View) -> Unit {
    override fun invoke(view: View) = Unit
}
