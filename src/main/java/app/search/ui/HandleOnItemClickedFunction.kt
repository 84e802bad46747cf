/*
 * Wraps SearchView2.onResultClicked as a function value, passing a clicked result's position and
 * item straight through.
 */
package app.search.ui

import flipboard.model.SearchResultItem

internal class HandleOnItemClickedFunction(private val receiver: SearchView2) : (Int, SearchResultItem) -> Unit {
    override fun invoke(position: Int, item: SearchResultItem) {
        receiver.onResultClicked(position, item)
    }
}
