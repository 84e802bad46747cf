/*
 * Wraps SearchView2.expandSocialResults, forwarding the service name and position unchanged.
 */
package app.search.ui

internal class SeeMoreSocialFunction(private val receiver: SearchView2) : (String, Int) -> Unit {
    override fun invoke(serviceName: String, position: Int) {
        receiver.expandSocialResults(serviceName, position)
    }
}
