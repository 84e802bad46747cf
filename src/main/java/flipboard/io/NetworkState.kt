package flipboard.io

sealed class NetworkState {
    /** Whether the network can be used in this state. */
    abstract val isConnected: Boolean
}
