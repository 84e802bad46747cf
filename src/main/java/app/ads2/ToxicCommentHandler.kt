/*
 * Presents a confirmation item whose description is the toxic_comment_confirmation_message
 * resource filled with the community-guidelines URL from ConfigSettingStore. Acceptance is
 * forwarded to the caller's callback, and the usage event is rewritten before it is reported so
 * that target_id reflects whether the user accepted.
 */
package app.ads2

import androidx.core.text.HtmlCompat
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.UserCommsItem
import flipboard.service.ConfigSettingStore
import flipboard.toolbox.usage.UsageEvent

internal class ToxicCommentHandler(
        private val activity: FlipboardActivity,
        private val onAccept: ((String?, Int?) -> Unit)?
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        showToxicComment(item)
    }

    fun showToxicComment(item: UserCommsItem) {
        with(UserCommsManager) {
            item.presentItem(
                    activity = activity,
                    description = HtmlCompat.fromHtml(
                            activity.getString(
                                    R.string.toxic_comment_confirmation_message,
                                    ConfigSettingStore.getInstance().communityGuidelinesURLString
                            ), HtmlCompat.FROM_HTML_MODE_LEGACY, null, null),
                    onAccept = onAccept,
                    transformEvent = { usageEvent, accepted ->
                        // Only a declined prompt leaves target_id unset
                        usageEvent.set(UsageEvent.CommonEventData.target_id, if (accepted) UsageEvent.CommonEventData.accept else null)
                        usageEvent
                    }
            )
        }
    }
}
