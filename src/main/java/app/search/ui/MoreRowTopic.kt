/*
 * Search list row holding a category string and a title.
 */
package app.search.ui

class MoreRowTopic(val category: String, val title: String) : SearchListItem(4)
