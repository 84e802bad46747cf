/*
 * A thin ViewModel that reads referral topic info from the injected BranchProvider and submits
 * usage events for the first-launch recommended-follow screen. The enter and exit events share
 * category, type and nav_from so the two can be paired. Only the exit event carries a success
 * flag.
 */
package flipboard.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProvider
import flipboard.toolbox.usage.UsageEvent
import app.feed.BranchTopicInfo

class BranchViewModel2(
	private val branchProvider: BranchProvider,
): ViewModel() {
	fun getBranchLink(context: Context): BranchTopicInfo? {
		return branchProvider.getReferringParams(context)
	}

	// Logging
	fun sendFirstLaunchEnterEvent() {
		val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.branch_firstlaunch).apply {
			set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.recommended_follow)
			set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
		}
		usageEvent.submit()
	}

	fun sendFirstLaunchExitEvent(isFollowed: Boolean) {
		val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.branch_firstlaunch).apply {
			set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.recommended_follow)
			set(UsageEvent.CommonEventData.success, if (isFollowed) 1 else 0)
			set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
		}
		usageEvent.submit()
	}
}
