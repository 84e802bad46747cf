/*
 * Search list row carrying only a suggestion title string.
 */
package app.search.ui

class SuggestionItem(val title: String) : SearchListItem(7)
