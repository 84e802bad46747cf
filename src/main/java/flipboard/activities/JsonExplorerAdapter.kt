/*
 * Fills an explorer row for each NavTarget from the one section and feed item given at
 * construction. It shows either the total section count, the section's image, title and item
 * count, the item's image, title and metadata, or a commentary row. Other targets leave the holder
 * untouched.
 */
package flipboard.activities

import android.content.Context
import app.support.formatDateTime2
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.util.ImageLoader

internal class JsonExplorerAdapter(private val section: Section, private val item: FeedItem, listItems: List<NavTarget>) : ViewHolderAdapter<NavTarget>(listItems) {
    override fun bindItem(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: NavTarget) {
        when (adapterItem) {
            NavTarget.ALL_SECTIONS -> {
                holder.image.setImageResource(R.drawable.ic_logo)
                holder.title.setText(R.string.json_explorer_all_sections_title)
                holder.subtitle.setText(context.getString(R.string.json_explorer_all_sections_subtitle, FlipboardApp.instance.sections.size))
            }
            NavTarget.SECTION -> {
                // The table-of-contents item's image takes priority, and the section's image URL
                // is the fallback.
                val image = section.tocItem?.availableImage
                if (image != null) {
                    ImageLoader.with(context).placeholder(R.drawable.light_gray_box).load(image).into(holder.image)
                } else {
                    ImageLoader.with(context).placeholder(R.drawable.light_gray_box).load(section.imageUrl).into(holder.image)
                }
                holder.title.setText(section.title)
                // The count shown is the size of the list returned by loadItemsIfEmpty.
                holder.subtitle.setText(context.getString(R.string.json_explorer_section_subtitle, section.subtitle, section.loadItemsIfEmpty().size))
            }
            NavTarget.ITEM -> {
                item.availableImage?.let {
                    ImageLoader.with(context).placeholder(R.drawable.light_gray_box).load(it).into(holder.image)
                }
                // Falls back to the item's text when it has no title.
                holder.title.text = item.title ?: item.text
                // A timestamp of zero or less is treated as missing, so the date slot in the
                // subtitle becomes an empty string.
                val dateCreated = if (item.dateCreated > 0) item.dateCreated else null
                val date = dateCreated?.let { it.formatDateTime2(context) } ?: ""
                holder.subtitle.setText(context.getString(R.string.json_explorer_item_subtitle, item.service, item.type, date))
            }
            NavTarget.ITEM_COMMENTARY -> {
                holder.title.text = item.title ?: item.text
                holder.subtitle.setText(R.string.json_explorer_item_commentary_subtitle)
            }
            else -> Unit
        }
    }
}
