package commentary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class TextChangeObserver(
    private val callback: (TextFieldValue) -> Unit,
    private val hasDraftText: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    override operator fun invoke(p1: TextFieldValue) = onTextChanged(p1)

    private fun onTextChanged(it: TextFieldValue) {
        CommentaryPresenter.setBooleanState(hasDraftText, it.text.isNotEmpty())
        callback(it)
    }
}
