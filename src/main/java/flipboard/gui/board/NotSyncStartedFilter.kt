/*
 * RxJava predicate that passes every sync status except SYNC_STARTED, so a stream can skip to the
 * first status after a sync begins.
 */
package flipboard.gui.board

import flipboard.service.UserSession
import io.reactivex.rxjava3.functions.Predicate
object NotSyncStartedFilter : Predicate<UserSession.SyncStatus> {
    fun isNotSyncStarted(status: UserSession.SyncStatus): Boolean {
        return status != UserSession.SyncStatus.SYNC_STARTED
    }

    override fun test(status: UserSession.SyncStatus): Boolean {
        return isNotSyncStarted(status)
    }
}
