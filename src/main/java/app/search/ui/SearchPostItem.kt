/*
 * A search list row of view type 9 that pairs a post with its section.
 */
package app.search.ui

import flipboard.model.FeedItem
import flipboard.service.Section
import app.feed.Post

class SearchPostItem(val section: Section, val postItem: Post<FeedItem>) : SearchListItem(9)
