/*
 * Wraps SearchView2.refreshStoryTab as a no-argument function for end-of-list callbacks.
 */
package app.search.ui

internal class ReachEndOfListFunction(private val receiver: SearchView2) : () -> Unit {
    override fun invoke() {
        receiver.refreshStoryTab()
    }
}
