package flipboard.service

import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState
import ro.h_2

internal object InstanceOfFilter : h_2<NetworkState> {
    override fun test(it: NetworkState): Boolean {
        return it is NetworkAvailable
    }
}
