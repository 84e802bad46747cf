/*
 * When an action list item is tapped, passes ReportReason.irrelevant to the given handler; the
 * view holder itself is ignored.
 */
package ads

import app.ads2.ActionListItemViewHolder

class AdReasonIrrelevantCallback(private val onReason: (ReportReason) -> Unit) : Function1<ActionListItemViewHolder, Unit> {

    private fun onIrrelevantSelected(holder: ActionListItemViewHolder) {
        onReason(ReportReason.irrelevant)
    }

    override fun invoke(holder: ActionListItemViewHolder) {
        onIrrelevantSelected(holder)
    }
}
