package app.customfeed

import androidx.compose.runtime.MutableState

/** Flips the flag, ignoring the requested value. */
internal class ToggleFlagAction(
    private val flag: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(requested: Boolean) {
        flag.value = !flag.value
    }
}
