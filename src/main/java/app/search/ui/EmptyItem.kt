/*
 * Search list row with no data of its own.
 */
package app.search.ui

class EmptyItem : SearchListItem(6)
