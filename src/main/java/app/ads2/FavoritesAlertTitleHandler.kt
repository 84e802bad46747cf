/*
 * Takes an alert title and shows the favorites-full alert with it, then tags the caller's usage
 * event with the displayed_favorites_full_alert method. The event is not submitted here.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent

internal class FavoritesAlertTitleHandler(private val activity: FlipboardActivity, private val event: UsageEvent) : (String) -> Unit {
    override fun invoke(title: String) {
        LocationHelper.showFavoritesFullFrom(activity, title)
        event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.displayed_favorites_full_alert)
    }
}
