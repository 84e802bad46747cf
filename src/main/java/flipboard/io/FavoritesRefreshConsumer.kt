package flipboard.io

import threading.subscribeOnIoThread
import flipboard.service.FlipboardApp
import functions.Consumer
import rxutils.DisposableObserver

internal object FavoritesRefreshConsumer : Consumer<FavoritesManager.FavoritesEvent> {
    override fun accept(it: FavoritesManager.FavoritesEvent) {
        subscribeOnIoThread(FlipboardApp.instance().accountService.refreshBoards()).subscribe(DisposableObserver())
    }
}
