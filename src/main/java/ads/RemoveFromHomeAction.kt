/*
 * Once removal is confirmed, removes the section from favorites under the key "toc" and runs the
 * resulting magazine request as remove_from_home, passing along the event data and tag given at
 * construction.
 */
package ads

import ads.MagazineActions.performMagazineRequest
import androidx.fragment.app.DialogFragment
import dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class RemoveFromHomeAction(
    private val section: Section,
    private val activity: FlipboardActivity,
    private val data: UsageEvent.MethodEventData,
    private val tag: String
) : DialogCallback() {
    override fun onRemoveConfirmed(dialog: DialogFragment) {
        FavoritesManager.removeFavorite(section, "toc").performMagazineRequest(activity, "toc", section,
                UsageEvent.EventDataType.remove_from_home, data, tag)
    }

}
