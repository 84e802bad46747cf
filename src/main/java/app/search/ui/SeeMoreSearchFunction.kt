package app.search.ui

internal class SeeMoreSearchFunction(private val receiver: SearchView2) : (String, String, Int) -> Unit {
    override fun invoke(p1: String, p2: String, p3: Int) {
        receiver.loadMoreResults(p1, p2, p3)
    }
}
