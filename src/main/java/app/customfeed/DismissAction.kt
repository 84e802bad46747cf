package app.customfeed

import androidx.compose.runtime.MutableState

internal class DismissAction(
    private val presenter: CustomFeedPresenter,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Finish directly while editing without unsaved changes; otherwise raise the flag
        if (presenter.viewModel.isEditing && !presenter.viewModel.hasUnsavedChanges()) {
            presenter.activity.finish()
        } else {
            flag.value = true
        }
    }
}
