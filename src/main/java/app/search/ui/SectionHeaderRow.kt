/*
 * Search list row holding a section title and a separator flag.
 */
package app.search.ui

class SectionHeaderRow(val title: String, val showSeparator: Boolean) : SearchListItem(5)
