package subscribers

import io.reactivex.rxjava3.observers.DisposableSingleObserver

/** An observer of one result (a Single): subclasses handle the result in onSuccess and the failure in onError. */
abstract class ResultSubscriber<T : Any> : DisposableSingleObserver<T>()
