package app.search.ui

internal class SeeMoreSocialFunction(private val receiver: SearchView2) : (String, Int) -> Unit {
    override fun invoke(p1: String, p2: Int) {
        receiver.expandSocialResults(p1, p2)
    }
}
