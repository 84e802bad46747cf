/*
 * Maps a tap position to a character index through the current layout result, if one exists yet.
 * An index below the length read from lineCountState goes to onTextClick; any other index triggers
 * expansion.
 */
package typography

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult

internal class SeekHandler(
    private val layoutResultState: MutableState<TextLayoutResult?>,
    private val onTextClick: ((Int) -> Unit)?,
    private val onExpandClick: (() -> Unit)?,
    private val lineCountState: MutableState<Int>,
    private val expandedState: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onSeek(offset)
    }

    fun onSeek(position: Offset) {
        val layoutResult = readLayoutResult(layoutResultState)
        if (layoutResult != null) {
            val index = layoutResult.getOffsetForPosition(position)
            // An in-range tap with no onTextClick set does nothing; the return still skips the
            // expand branch.
            if (index < readTextLength(lineCountState)) {
                onTextClick?.invoke(index)
                return
            }
            // Beyond the shown text: use the callback if given, else toggle the expanded state.
            onExpandClick?.invoke() ?: writeExpanded(expandedState, !readExpanded(expandedState))
        }
    }
}
