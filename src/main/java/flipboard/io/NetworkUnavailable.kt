/*
 * Network state whose isConnected is always false; it carries no data.
 */
package flipboard.io

class NetworkUnavailable : NetworkState() {
    override val isConnected: Boolean get() = false
}
