/*
 * Each invocation sets the Boolean state to true through setFlag, and it never sets it back to
 * false.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class SetFlagAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setFlag(state, true)
    }
}
