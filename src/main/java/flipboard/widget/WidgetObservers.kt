/*
 * End points of the widget's Rx chains: they only log failures to the widget log, so a failed
 * image or section load leaves the widget as it is instead of crashing the app.
 */
package flipboard.widget

import io.reactivex.rxjava3.observers.DisposableObserver
import io.reactivex.rxjava3.observers.DisposableSingleObserver

/** Ends the chain that loads a widget's background image. */
class WidgetDisposableObserver<T : Any> : DisposableObserver<T>() {
    override fun onNext(value: T) {
    }

    override fun onError(e: Throwable) {
        FlipboardWidgetManager.instance.log.d { "widget image failed: $e" }
    }

    override fun onComplete() {
    }
}

/** Ends the chain that loads a widget's section and updates the widget. */
class WidgetSectionObserver<T : Any> : DisposableSingleObserver<T>() {
    override fun onSuccess(value: T) {
    }

    override fun onError(e: Throwable) {
        FlipboardWidgetManager.instance.log.d { "widget section failed: $e" }
    }
}
