/*
 * Starts a boards fetch on the IO thread for each debounced event. It ignores the event contents
 * and the fetch result.
 */
package flipboard.io

import app.util.subscribeOnIoThread
import flipboard.service.FlipboardApp
import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
internal object FavoritesRefreshConsumer : Consumer<FavoritesManager.FavoritesEvent> {
    override fun accept(it: FavoritesManager.FavoritesEvent) {
        (FlipboardApp.instance().accountService.fetchBoards()).subscribeOnIoThread().subscribe(DisposableObserver())
    }
}
