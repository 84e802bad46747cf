/*
 * A shared focus-change listener that ignores every FocusState it receives.
 */
package app.customfeed

import androidx.compose.ui.focus.FocusState

internal object IgnoreParameterAction : (FocusState) -> Unit {
    override fun invoke(ignored: FocusState) {}
}
