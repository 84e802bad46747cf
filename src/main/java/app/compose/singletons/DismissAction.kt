/*
 * A dismiss-then-back action: b() runs on dialogRef only when it is non-null, and the presenter's
 * back handling runs in every case.
 */
package app.compose.singletons

import androidx.compose.ui.platform.u4_2
import flip.ItemFlipPresenter

internal class DismissAction(
    private val dialogRef: u4_2?,
    private val presenter: ItemFlipPresenter
) : Function0<Unit> {
    fun performDismissAndBack() {
        dialogRef?.b()
        presenter.handleOnBackPressed()
    }

    override fun invoke() = performDismissAndBack()
}
