/*
 * Sealed base for search list rows, each carrying an integer view type.
 */
package app.search.ui

sealed class SearchListItem(val type: Int)
