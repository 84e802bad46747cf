package app.rx

import io.reactivex.rxjava3.observers.DisposableSingleObserver

/** A [DisposableSingleObserver] for chains that handle their value and error in doOnSuccess/doOnError. */
open class SingleObserverAdapter<T : Any> : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {
    }

    override fun onError(e: Throwable) {
    }
}
