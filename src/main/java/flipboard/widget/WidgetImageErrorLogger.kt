/*
 * Consumer for widget image load errors: while the widget manager's log is enabled, it writes a
 * fixed debug message tagged by log channel.
 */
package flipboard.widget

import android.util.Log
import flipboard.util.FlipLog
import io.reactivex.rxjava3.functions.Consumer
object WidgetImageErrorLogger : Consumer<Throwable> {
    private fun logError(throwable: Throwable) {
        val log = FlipboardWidgetManager.instance.log
        if (log.isEnabled()) {
            Log.d(if (log == FlipLog.MAIN) FlipLog.tag() else FlipLog.tag() + ": " + log.name(), "widget image onError")
        }
    }

    override fun accept(throwable: Throwable) {
        logError(throwable)
    }
}
