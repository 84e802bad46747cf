/*
 * Search list row with no data of its own.
 */
package app.search.ui

class SpacerItem : SearchListItem(10)
