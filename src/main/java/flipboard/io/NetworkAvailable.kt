/*
 * Network state that is always usable; instances are equal exactly when their wifi flags match, so
 * hashCode depends on that flag alone.
 */
package flipboard.io

class NetworkAvailable(private val isWifi: Boolean) : NetworkState() {
    override val isConnected: Boolean get() = true

    override fun equals(other: Any?) = when {
        this === other -> true
        other !is NetworkAvailable -> false
        else -> isWifi == other.isWifi
    }

    override fun hashCode() = isWifi.hashCode()

    override fun toString(): String {
        return "NetworkAvailable(isWifi=$isWifi)"
    }
}
