/*
 * Shows a list of ViewTypedItem entries in a RecyclerView, choosing a header row or an item row
 * from each entry's viewType. The caller assigns items, and the adapter reads that list for the
 * count, the view type and the entry to bind. Each holder then casts or matches the entry to fill
 * its views and attaches click handlers that run the entry's actions. A viewType other than the
 * two companion constants makes view-holder creation throw.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.util2.AndroidUtils
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.service.FlipboardApp
import flipboard.util.ImageLoader

class ContentAdapter : RecyclerView.Adapter<ContentAdapter.ContentViewHolder>() {

    /**
     * Assigning a new list makes no notify call in this class, so a refresh has to be requested
     * separately.
     */
    var items: List<ViewTypedItem> = listOf()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // onCreateViewHolder accepts only 0 (header) and 1 (item), so any other value returned
        // here makes it throw.
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        return when (viewType) {
            VIEWTYPE_HEADER -> HeaderViewHolder(parent)
            VIEWTYPE_ITEM -> ItemViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    abstract class ContentViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: ViewTypedItem)
    }

    private class HeaderViewHolder(parent: ViewGroup): ContentViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)) {

        private val titleView: TextView = itemView.findViewById(R.id.list_header_title)
        private val actionView: TextView = itemView.findViewById(R.id.list_header_action)

        override fun bind(item: ViewTypedItem) {
            // The cast throws ClassCastException if an entry of header type is not a TitledAction.
            val headerItem = item as TitledAction
            titleView.text = headerItem.title
            actionView.setTextOrHide(headerItem.actionName)
            // The listener is set on every bind, so a recycled header runs the action of the entry
            // it now shows.
            actionView.setOnClickListener { headerItem.doAction.invoke() }
        }
    }

    private class ItemViewHolder(parent: ViewGroup): ContentViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)) {

        private val iconView: ImageView = itemView.findViewById(R.id.list_item_icon)
        private val badgeView: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)
        private val titleView: TextView = itemView.findViewById(R.id.list_item_title)
        private val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)
        private val actionIconView: ImageView = itemView.findViewById(R.id.list_item_action)

        override fun bind(item: ViewTypedItem) {
            // Matches on the concrete type. A TitledAction in an item row, or any type not listed,
            // leaves the views as they were.
            when(item) {
                is TitledAction -> { }
                is ActionListItem -> { bindToActionListItem(item) }
                is ItemCard -> { bindToItemCard(item) }
            }
        }

        private fun bindToItemCard(item: ItemCard) {
            // Clips to a round shape only when clipRound is set, and uses validImage in place of
            // image whenever it is non-null.
            ImageLoader.from(itemView.context)
                    .placeholder(item.placeholderResId)
                    .let { if (item.clipRound) it.clipRound() else it }
                    .let { if (item.validImage != null) it.loadValidImage(item.validImage)
                            else it.loadImage(item.image)}
                    .into(iconView)
            // Shows the badge when a service icon is found for item.service and collapses it
            // otherwise, so a recycled row doesn't keep an earlier badge.
            FlipboardApp.getInstance().getServiceIcon(item.service)?.let {
                badgeView.setBadgeUrl(it)
                badgeView.visibility = View.VISIBLE
            } ?: run {
                badgeView.visibility = View.GONE
            }
            titleView.text = item.title
            descriptionView.setTextOrHide(item.description)
            itemView.setOnClickListener { item.openItem.invoke() }
            // An actionIconResId of 0 means no action icon. The drawable is tinted only when
            // actionIconTintColorResId is also non-zero, using the color that resolveThemeColor
            // returns for it.
            if (item.actionIconResId != 0) {
                AndroidUtils.getDrawableById(itemView.context, item.actionIconResId)
                        ?.let { if (item.actionIconTintColorResId != 0)
                                AndroidUtils.tintDrawable(it, AndroidUtils.resolveThemeColor(itemView.context, item.actionIconTintColorResId))
                                else it }
                        .also { actionIconView.setImageDrawable(it) }
                actionIconView.visibility = View.VISIBLE
            } else {
                actionIconView.visibility = View.GONE
            }
            // The listener is set even when the icon is hidden, and a null doAction makes the
            // click do nothing.
            actionIconView.setOnClickListener { item.doAction?.invoke() }
        }

        private fun bindToActionListItem(item: ActionListItem) {
            // Action rows have no badge and no trailing icon, so both are hidden explicitly. This
            // resets views the holder may still show from an ItemCard it bound before.
            iconView.setImageResource(item.getActionIconResId())
            badgeView.visibility = View.GONE
            titleView.text = item.getActionName()
            descriptionView.setTextOrHide(item.getActionDescription())
            actionIconView.visibility = View.GONE
            itemView.setOnClickListener { item.getDoAction().invoke() }
        }
    }

    companion object {
        /**
         * These values are compared with each entry's viewType in onCreateViewHolder.
         */
        private const val VIEWTYPE_HEADER = 0
        private const val VIEWTYPE_ITEM = 1
    }
}
