/*
 * On a tap of an action list item, hands ReportReason.inappropriate to the given handler and
 * ignores the view holder.
 */
package ads

import app.ads2.ActionListItemViewHolder

class AdReasonInappropriateCallback(private val onReason: (ReportReason) -> Unit) : Function1<ActionListItemViewHolder, Unit> {

    private fun onInappropriateSelected(holder: ActionListItemViewHolder) {
        onReason(ReportReason.inappropriate)
    }

    override fun invoke(holder: ActionListItemViewHolder) {
        onInappropriateSelected(holder)
    }
}
