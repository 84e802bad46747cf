/*
 * AsyncTask that, in the background, subscribes to an empty Observable through
 * subscribeOnComputation and returns the resulting Disposable.
 */
package flipboard.service

import android.os.AsyncTask
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import app.util.subscribeOnComputation

class SubscribeTask internal constructor() : AsyncTask<Any, Any, Disposable>() {

    override fun doInBackground(vararg params: Any): Disposable {
        val empty = Observable.empty<Any>()
        return empty.subscribeOnComputation().subscribe()
    }
}
