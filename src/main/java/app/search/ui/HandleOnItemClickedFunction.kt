package app.search.ui

import flipboard.model.SearchResultItem

internal class HandleOnItemClickedFunction(private val receiver: SearchView2) : (Int, SearchResultItem) -> Unit {
    override fun invoke(p1: Int, p2: SearchResultItem) {
        receiver.onResultClicked(p1, p2)
    }
}
