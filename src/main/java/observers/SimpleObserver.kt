package observers

/** An observer that ignores the values and logs errors: subscribe with it to run a chain for its side effects. */
open class SimpleObserver<T : Any> : rx.DisposableObserver<T>()
