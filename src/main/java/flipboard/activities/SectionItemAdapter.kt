/*
 * Binds a Section into a list row, setting its image, title and a subtitle with the remote id and
 * item count.
 */
package flipboard.activities

import android.content.Context
import flipboard.core.R
import flipboard.service.Section
import flipboard.util.ImageLoader

internal class SectionItemAdapter(listItems: List<Section>) : ViewHolderAdapter<Section>(listItems) {

    override fun bindItem(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: Section) {
        val tocItem = adapterItem.tocItem
        // Uses the TOC item's image when present, otherwise the section's image URL, with the same
        // placeholder either way.
        val availableImage = tocItem?.availableImage
        if (availableImage != null) {
            ImageLoader.from(context).placeholder(R.drawable.light_gray_box).loadImage(availableImage).into(holder.image)
        } else {
            ImageLoader.from(context).placeholder(R.drawable.light_gray_box).loadUrl(adapterItem.imageUrl).into(holder.image)
        }
        holder.title.text = adapterItem.title
        val items = adapterItem.items.size
        // An empty section shows fixed text instead of a count of 0.
        if (items == 0) {
            holder.subtitle.setText(R.string.json_explorer_section_subtitle_empty)
        } else {
            holder.subtitle.text = context.getString(R.string.json_explorer_section_subtitle, adapterItem.remoteId, items)
        }

    }
}
