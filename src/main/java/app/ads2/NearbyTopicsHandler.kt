/*
 * Fills the open topic picker with nearby local topics the user does not yet follow, or replaces
 * it with a closing dialog when nothing is left to offer. Results are compared by remote id with
 * the current user's sections. Followed topics are dropped from the choices, and their count is
 * written to the shared pageNum for the exit listener. Picked topics go through
 * ChoiceSelectionHandler to be added as favorites.
 */
package app.ads2

import ui.dialog2.TopicPickerDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.atomic.AtomicReference

internal class NearbyTopicsHandler(private val picker: TopicPickerDialog, private val activity: FlipboardActivity, private val topic: String, private val pageNum: AtomicReference<Int?>) : Consumer<NearbyLocationResponse> {
    override fun accept(response: NearbyLocationResponse) {
        handleResponse(response)
    }

    fun handleResponse(response: NearbyLocationResponse) {
        val topicSet: List<TopicInfo> = response.results
        if (topicSet.isEmpty()) {
            // No Results
            picker.dismiss()
            val noResultsDialog = TopicPickerDialog.TopicPickerDialogBuilder(activity, false, R.string.follow_local_prompt_no_results_title, R.string.follow_local_prompt_no_results_message, R.string.follow_local_prompt_success_button, null, {}, {}, null).build()
            // Not cancelable, so back or outside taps do not close it.
            noResultsDialog.setCancelable(false)
            noResultsDialog.show()
        } else { // Else we have a valid list of topics. Could be default locations.
            val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.nav_from, topic)
            enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_category_selector)
            enterEvent.submit(true)
            val sections = FlipboardManager.instance.currentUser.sections
            val currentSectionIds = sections.map { section ->
                section.remoteId
            }
            val topics = topicSet.map {
                it.remoteid
            }
            // True when at least one returned topic is already a section. It only changes the
            // message wording.
            val alreadyFollowing = topics.any {
                currentSectionIds.contains(it)
            }
            // Default locations get the fallback title and message whether or not any are
            // followed. Otherwise the message names the first result's title.
            if (response.defaultLocations) {
                picker.setTitleText(activity.getString(R.string.follow_local_prompt_fallback_title))
                picker.setMessageText(activity.getString(R.string.follow_local_prompt_fallback_message))
            } else {
                if (alreadyFollowing) {
                    picker.setMessageText(activity.getString(R.string.follow_local_prompt_already_following_message, topicSet.first().title))
                } else {
                    picker.setMessageText(activity.getString(R.string.follow_local_prompt_message, topicSet.first().title))
                }
            }
            val choices = topicSet.filterNot {
                it.remoteid in (currentSectionIds)
            }

            // For example, 5 results with 2 already followed leave 3 choices and store 2.
            pageNum.set(topicSet.size - choices.size)

            picker.setChoices(choices)
            picker.setChoicesListener(ChoiceSelectionHandler(activity, topic))

            // When every result is already followed, the picker is dismissed after its choices
            // were set and replaced by the follows-all dialog. The enter event has already been
            // submitted by then.
            if (choices.isEmpty()) {
                picker.dismiss()
                val alreadyHaveLocalTopicsDialog = TopicPickerDialog.TopicPickerDialogBuilder(activity, false, R.string.follow_local_prompt_user_follows_all_title, R.string.follow_local_prompt_user_follows_all_message, R.string.follow_local_prompt_success_button, null, {}, {}, null).build()
                alreadyHaveLocalTopicsDialog.setCancelable(false)
                alreadyHaveLocalTopicsDialog.show()
            }
        }
    }

    /**
     * Forwards the picked topics, with the topic as the source, to be added as favorites.
     */
    internal class ChoiceSelectionHandler(private val activity: FlipboardActivity, private val topic: String) : (Set<TopicInfo>) -> Unit {
        override fun invoke(choices: Set<TopicInfo>) {
            LocationHelper.addFavoritesFrom(activity, choices, topic)
        }
    }
}
