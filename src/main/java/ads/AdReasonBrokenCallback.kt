/*
 * On a tap of an action list item, hands ReportReason.broken to the given handler and ignores the
 * view holder.
 */
package ads

import app.ads2.ActionListItemViewHolder

class AdReasonBrokenCallback(private val onReason: (ReportReason) -> Unit) : Function1<ActionListItemViewHolder, Unit> {

    private fun onBrokenSelected(holder: ActionListItemViewHolder) {
        onReason(ReportReason.broken)
    }

    override fun invoke(holder: ActionListItemViewHolder) {
        onBrokenSelected(holder)
    }
}
