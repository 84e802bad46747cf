/*
 * Each click calls setLoadingVisible on the held view; the clicked view is ignored.
 */
package flipboard.gui.board

import android.view.View

class ViewClickRefreshLambda(private val view: CreateBoardPageView) : (View) -> Unit {
    override fun invoke(clickedView: View) {
        view.setLoadingVisible()
    }
}
