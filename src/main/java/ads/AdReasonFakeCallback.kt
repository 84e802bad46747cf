/*
 * When an action list item is tapped, passes ReportReason.fake to the given handler; the view
 * holder is ignored.
 */
package ads

import app.ads2.ActionListItemViewHolder

class AdReasonFakeCallback(private val onReason: (ReportReason) -> Unit) : Function1<ActionListItemViewHolder, Unit> {

    private fun onFakeSelected(holder: ActionListItemViewHolder) {
        onReason(ReportReason.fake)
    }

    override fun invoke(holder: ActionListItemViewHolder) {
        onFakeSelected(holder)
    }
}
