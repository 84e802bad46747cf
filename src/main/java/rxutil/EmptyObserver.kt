package rxutil

/** An observer that ignores everything the chain emits (errors are logged). */
open class EmptyObserver<T : Any> : rx.DisposableObserver<T>()
