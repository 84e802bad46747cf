/*
 * Closes the toxic-comment warning. It first records the exit, passing true only if the shared
 * selection holds true (so null counts as false), and then hides the warning.
 */
package commentary

import java.util.concurrent.atomic.AtomicReference

internal class ApplySelectionAction(
    private val presenter: CommentaryPresenter,
    private val selection: AtomicReference<Boolean?>,
) : Function0<Unit> {
    override fun invoke() {
        presenter.commentaryViewModel.trackToxicWarningExit(selection.get() == true)
        presenter.commentaryViewModel.setToxicWarningVisible(false)
    }
}
