/*
 * When an action list item is tapped, passes ReportReason.deceptive to the given handler; the view
 * holder itself is ignored.
 */
package ads

import app.ads2.ActionListItemViewHolder

class AdReasonDeceptiveCallback(private val onReason: (ReportReason) -> Unit) : Function1<ActionListItemViewHolder, Unit> {

    private fun onDeceptiveSelected(holder: ActionListItemViewHolder) {
        onReason(ReportReason.deceptive)
    }

    override fun invoke(holder: ActionListItemViewHolder) {
        onDeceptiveSelected(holder)
    }
}
