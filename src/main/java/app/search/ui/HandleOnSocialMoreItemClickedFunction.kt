package app.search.ui

internal class HandleOnSocialMoreItemClickedFunction(private val receiver: SearchView2) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.logMoreClicked(p1)
    }
}
