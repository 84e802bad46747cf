/*
 * Wraps SearchView2.selectTab as a function taking a tab title.
 */
package app.search.ui

internal class SeeMoreNavigateFunction(private val receiver: SearchView2) : (String) -> Unit {
    override fun invoke(tabTitle: String) {
        receiver.selectTab(tabTitle)
    }
}
