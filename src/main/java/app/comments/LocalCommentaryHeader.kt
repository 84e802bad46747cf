/*
 * Header row for a feed item's local commentary, with an optional section.
 */
package app.comments

import flipboard.model.FeedItem
import flipboard.service.Section

class LocalCommentaryHeader(
    val section: Section?,
    val item: FeedItem) : CommentItem(CommentViewType.LOCAL_COMMENTARY_HEADER)
