package lifecycle

import io.reactivex.rxjava3.core.Observable

/** A fragment that reports its lifecycle steps as they happen. */
interface LifecycleEventProvider {
    fun lifecycleEvents(): Observable<FragmentLifecycleEvent>
}
