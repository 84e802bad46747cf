package rx

/** A [DisposableObserver] whose subclasses handle each value in [onValue]. */
open class ObserverAdapter<T : Any> : DisposableObserver<T>() {
    open fun onValue(value: T) {
    }

    override fun onNext(t: T) {
        onValue(t)
    }
}
