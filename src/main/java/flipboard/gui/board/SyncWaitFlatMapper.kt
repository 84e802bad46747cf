/*
 * RxJava flat-map step that, whatever its input, waits on the current user's pending changes. With
 * a pending state it applies the change at once and emits the first sync status that is not
 * SYNC_STARTED, failing if none arrives within five seconds. Otherwise it emits SYNC_NOT_REQUIRED
 * straight away.
 */
package flipboard.gui.board

import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread

object SyncWaitFlatMapper : Function<Any, ObservableSource<out UserSession.SyncStatus>> {
    override fun apply(input: Any): ObservableSource<out UserSession.SyncStatus> {
        val user = FlipboardManager.instance.currentUser
        val userObservable = when {
            user.pendingState != null -> {
                // This runs when apply is called, before anything subscribes to the status stream
                // built below.
                user.applyChangeWithDelay(null, 0L)
                user.syncStatusListeners.asObservable()
                    .filter(NotSyncStartedFilter)
                    .subscribeOnIoThread()
                    .observeOnMainThread()
                    .firstOrError()
                    .timeout(5L, TimeUnit.SECONDS)
            }
            else -> Single.just(UserSession.SyncStatus.SYNC_NOT_REQUIRED)
        }
        // The Single is converted to fit the Observable contract, so the result emits one status
        // and then completes.
        return userObservable.toObservable()
    }
}
