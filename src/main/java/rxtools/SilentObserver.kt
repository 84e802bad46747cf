package rxtools

import android.util.Log
import io.reactivex.rxjava3.observers.DisposableCompletableObserver

/**
 * Subscribes to a Completable whose outcome the chain already handles in its side effects: it does
 * nothing on completion, and an error is only logged instead of reaching the Rx error handler.
 */
open class SilentObserver : DisposableCompletableObserver() {
    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
        Log.w("SilentObserver", "Error in completable chain", e)
    }
}
