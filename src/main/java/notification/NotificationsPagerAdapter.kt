/*
 * Gives the ViewPager2 one NotificationsPageHolder per NotificationTab entry, bound in enum order.
 */
package notification

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity

internal class NotificationsPagerAdapter(
    private val activity: FlipboardActivity
) : RecyclerView.Adapter<NotificationsPageHolder>() {
    override fun getItemCount(): Int = NotificationTab.entries.size
    override fun onBindViewHolder(holder: NotificationsPageHolder, position: Int) {
        // Not recyclable, so this holder is not put back into the pool for reuse with another tab.
        holder.setIsRecyclable(false)
        holder.bind(NotificationTab.entries[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationsPageHolder =
        NotificationsPageHolder(
            activity,
            parent
        )
}
