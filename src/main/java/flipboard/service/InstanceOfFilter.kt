/*
 * RxJava filter that lets through only network states of type NetworkAvailable and drops all
 * others.
 */
package flipboard.service

import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState
import io.reactivex.rxjava3.functions.Predicate
internal object InstanceOfFilter : Predicate<NetworkState> {
    override fun test(it: NetworkState): Boolean {
        return it is NetworkAvailable
    }
}
