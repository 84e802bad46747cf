/*
 * Common holder type, so the adapter can bind any row item.
 */
package app.home.rows

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal abstract class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: RowItem)
}
