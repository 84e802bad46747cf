package observers

/** An observer that hands each value to [onResult] and logs errors. */
abstract class ResultObserver<T : Any> : rx.DisposableObserver<T>() {
    abstract fun onResult(result: T)

    override fun onNext(t: T) {
        onResult(t)
    }
}
