package app.customfeed

import androidx.compose.runtime.MutableState

/** Clears the boolean flag (setting it to false). */
internal class ClearFlagAction(
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        flag.value = false
    }
}
