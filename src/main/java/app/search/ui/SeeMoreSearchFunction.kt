/*
 * Wraps SearchView2.loadMoreResults, forwarding the tab title, category title and position
 * unchanged.
 */
package app.search.ui

internal class SeeMoreSearchFunction(private val receiver: SearchView2) : (String, String, Int) -> Unit {
    override fun invoke(tabTitle: String, categoryTitle: String, position: Int) {
        receiver.loadMoreResults(tabTitle, categoryTitle, position)
    }
}
