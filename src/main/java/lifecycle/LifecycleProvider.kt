package lifecycle

import io.reactivex.rxjava3.core.Observable

/** Something with a lifecycle (an activity, a fragment) that reports its steps as they happen. */
interface LifecycleProvider<E : Any> {
    fun lifecycleObservable(): Observable<E>
}
