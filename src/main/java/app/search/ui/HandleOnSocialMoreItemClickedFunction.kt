/*
 * Wraps SearchView2.logMoreClicked as a function taking the more-context string.
 */
package app.search.ui

internal class HandleOnSocialMoreItemClickedFunction(private val receiver: SearchView2) : (String) -> Unit {
    override fun invoke(moreContext: String) {
        receiver.logMoreClicked(moreContext)
    }
}
