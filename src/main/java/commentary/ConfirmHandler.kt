/*
 * Acts on the answer to a confirmation: a confirmed answer resubmits the mention editor's comment
 * with forced upload and passes onDone as its callback, while a declined answer does nothing.
 */
package commentary

import android.content.Context
import app.feed.MentionEditor

class ConfirmHandler(
    private val viewModel: CommentaryViewModel,
    private val context: Context,
    private val mentionEditor: MentionEditor,
    private val onDone: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(isConfirmed: Boolean) = handleResult(isConfirmed)

    private fun handleResult(isConfirmed: Boolean) {
        if (isConfirmed) {
            viewModel.submitComment(context, mentionEditor, shouldForceUpload = true) { onDone() }
        }
    }
}
