package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.Image

/** The image a section's table-of-contents tile shows for [item], if it has a usable one. */
fun tocImage(item: FeedItem): Image? = item.availableImage?.takeIf { it.isValid() }
