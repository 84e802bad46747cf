package flipboard.io

sealed class NetworkState
