package rx

import android.util.Log

/**
 * An observer that does nothing by default: subscribe with it when only the side effects of the
 * chain matter, or override the callbacks needed. Errors are logged instead of reaching the Rx
 * error handler (which would crash the app). Disposable, so a subscription can be cancelled.
 */
open class DisposableObserver<T : Any> : io.reactivex.rxjava3.observers.DisposableObserver<T>() {
    override fun onNext(t: T) {
    }

    override fun onError(e: Throwable) {
        Log.w("DisposableObserver", "Unhandled error in observable chain", e)
    }

    override fun onComplete() {
    }
}
