package flipboard.gui.section

import androidx.lifecycle.lifecycleScope
import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlinx.coroutines.launch

/**
 * Callback that refreshes the section when the magazine is still visible, or otherwise finishes the resumed activity.
 *
 * See [FlapClient.ResultCallback].
 */
class SectionLoadCallback(private val magazine: Magazine, private val section: Section, private val activity: FlipboardActivity) : FlapClient.ResultCallback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        FlipboardManager.instance.currentUser.fetchMagazines()
        if (magazine.isMagazineVisible) {
            FeedUpdater.refreshSection(section, false, false)
        } else if (activity.isResumed) {
            FlipboardManager.instance.runOnUiThread(FinishActivityAction(activity))
        }
    }

    override fun onError(error: String?) {
        // Report the failure from the activity's lifecycle scope.
        activity.lifecycleScope.launch(block = NotifyRemoveFailure(activity))
    }
}
