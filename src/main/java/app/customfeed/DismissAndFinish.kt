/*
 * Lowers the shared flag to false first, then finishes the presenter's activity.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class DismissAndFinish(
    private val presenter: CustomFeedPresenter,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        flag.value = false
        presenter.activity.finish()
    }
}
