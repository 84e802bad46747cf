package flipboard.gui.section.item

import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState

import ro.h_2

internal object VideoAdItemFilter : h_2<NetworkState> {
    override fun test(it: NetworkState): Boolean = it is NetworkAvailable
}
