package app.search.ui

internal class SeeMoreNavigateFunction(private val receiver: SearchView2) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.selectTab(p1)
    }
}
