/*
 * A no-argument action that calls b() on dialogRef when it is non-null, then always forwards a
 * back press to ItemFlipPresenter.
 */
package app.compose.singletons

import androidx.compose.ui.platform.u4_2
import flip.ItemFlipPresenter

internal class DismissAndBackAction(
    private val dialogRef: u4_2?,
    private val presenter: ItemFlipPresenter
) : Function0<Unit> {
    fun performDismissAndBack() {
        dialogRef?.b()
        presenter.handleOnBackPressed()
    }

    override fun invoke() = performDismissAndBack()
}
