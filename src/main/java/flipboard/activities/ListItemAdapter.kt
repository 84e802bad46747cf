/*
 * Fills a JsonExplorerItemViewHolder from one FeedItem: image, title and a subtitle built from the
 * item's service, type and creation date.
 */
package flipboard.activities

import android.content.Context
import app.support.formatDateTime2
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.util.ImageLoader

internal class ListItemAdapter(listItems: List<FeedItem>) : ViewHolderAdapter<FeedItem>(listItems) {
    override fun bindItem(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: FeedItem) {
        ImageLoader.with(context)
            .placeholder(R.drawable.light_gray_box)
            .load(adapterItem.availableImage)
            .into(holder.image)
        // Falls back to the item's text when it has no title.
        holder.title.text = adapterItem.getTitle() ?: adapterItem.getText()
        // A date of zero or less becomes an empty string, so the subtitle drops the date rather
        // than showing a bogus one.
        val dateString = adapterItem.getDateCreated().takeIf { it > 0 }?.formatDateTime2(context) ?: ""
        holder.subtitle.text = context.getString(R.string.json_explorer_item_subtitle, adapterItem.getService(), adapterItem.getType(), dateString)
    }
}
