/*
 * Handles a successful delete by logging a delete edit event, passing 1 where DeleteErrorHandler
 * passes 0. It then hands the activity and activityName to PostDeleteHandler.onDeleted. The
 * FavoritesAndOptOuts value is received but never read.
 */
package ads

import ads.MagazineActions.logEditEvent
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesAndOptOuts
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.functions.Consumer

class DeleteSuccessHandler(private val section: Section,
                           private val data: UsageEvent.MethodEventData,
                           private val tag: String,
                           private val activity: FlipboardActivity,
                           private val activityName: String) : Consumer<FavoritesAndOptOuts> {
    override fun accept(result: FavoritesAndOptOuts) {
        logEditEvent(section, UsageEvent.EventDataType.delete, data, tag, 1)
        app.ads2.MagazineActions.deleteMagazine(activity, activityName)
    }
}
