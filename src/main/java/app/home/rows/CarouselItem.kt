/*
 * A video carousel row with its source section id and its large or small view type.
 */
package app.home.rows

import app.feed.Video
import flipboard.model.FeedItem

internal class CarouselItem(
    val items: List<Video<FeedItem>>,
    val sectionId: String,
    viewType: TvHomeAdapter.Companion.ViewType
) : RowItem(viewType)
