/*
 * Search list row holding category, title, more-result text, social flag and optional service.
 */
package app.search.ui

class MoreRowCategory(val category: String, val title: String, val moreResult: String, val isSocialResult: Boolean, val service: String? = null) : SearchListItem(3)
