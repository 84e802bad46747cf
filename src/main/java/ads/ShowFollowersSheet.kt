/*
 * Shows the current user's followers in a bottom sheet dialog and submits a tap_followers usage
 * event in the profile category. The content is built from the current user's uid on each call, so
 * every invocation creates a new dialog.
 */
package ads

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import followers.FollowersSheetContent

class ShowFollowersSheet(private val context: Context) : Function0<Unit> {

    override fun invoke() {
        val bottomSheetDialog = BottomSheetDialog(context)
        val followersSheetContent = FollowersSheetContent(context, FlipboardManager.instance.currentUser.uid)
        bottomSheetDialog.setContentView(followersSheetContent.rootView)
        bottomSheetDialog.show()
        UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()

    }
}
