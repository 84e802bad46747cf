/*
 * An RxJava predicate that passes a network state only when it is NetworkAvailable, so a stream
 * can drop every other state.
 */
package flipboard.gui.section.item

import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState

import io.reactivex.rxjava3.functions.Predicate
internal object VideoAdItemFilter : Predicate<NetworkState> {
    override fun test(state: NetworkState): Boolean = state is NetworkAvailable
}
