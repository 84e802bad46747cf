/*
 * Lowers the shared Boolean flag to false and does nothing else.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class ResetFlag(private val flag: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        flag.value = false
    }
}
