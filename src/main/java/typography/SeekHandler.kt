package typography

import b1.f_2

import k0.p1_2

import x1.f0_2

internal class SeekHandler(
    private val layoutResultState: p1_2<f0_2?>,
    private val onTextClick: ((Int) -> Unit)?,
    private val onExpandClick: (() -> Unit)?,
    private val lineCountState: p1_2<Int>,
    private val expandedState: p1_2<Boolean>
) : (f_2) -> Unit {
    override fun invoke(offset: f_2) {
        onSeek(offset)
    }

    fun onSeek(position: f_2) {
        val layoutResult = readLayoutResult(layoutResultState)
        if (layoutResult != null) {
            val index = layoutResult.x(position)
            if (index < readLineCount(lineCountState)) {
                onTextClick?.invoke(index)
                return
            }
            // Beyond the shown text: use the callback if given, else toggle the expanded state.
            onExpandClick?.invoke() ?: writeExpanded(expandedState, !readExpanded(expandedState))
        }
    }
}
