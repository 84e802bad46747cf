/*
 * Marks notifications as read up to a tapped item's creation time, then redraws that row. It does
 * nothing for holders that are not notification rows.
 */
package notification

import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import notification.NotificationAdapter.NotificationViewHolder

/**
 * 设置当前已经读取得通知状态
 */
class NotificationStateAction(
    val viewHolder: RecyclerView.ViewHolder,
    private val adapter: NotificationAdapter,
    private val item: FeedItem,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        if (viewHolder !is NotificationViewHolder) {
            return
        }
        adapter.updateNewestReadTimestamp(item.dateCreated)
        // Redraws only this row so it reflects the new read timestamp.
        adapter.notifyItemChanged(position)
    }
}
