/*
 * Listens to `UserSession` section events for as long as an activity's lifecycle allows, keeping
 * only `TopicSectionRequest` and `UserRequest2`. A topic request creates a board for its root
 * topic. A user request passes the current user's unread notification count to the callback.
 */
package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.GroupMagazineHelper
import flipboard.service.FlipboardManager
import flipboard.service.TopicSectionRequest
import flipboard.service.UserRequest2
import flipboard.service.UserSession
import rx.bindTo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

object NotificationCountWatcher {
    /**
     * The count is read from the current user at event time, not carried in the event.
     */
    fun observeNotificationCount(activity: FlipboardActivity, onNotificationsCountChanged: (Int) -> Unit) {
        // Because the filter admits only the two handled types, the `when` below covers every
        // event that reaches it.
        UserSession.sectionEvents
                .filter { it is TopicSectionRequest || it is UserRequest2 }
                .bindTo(activity)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { event ->
                    when (event) {
                        is TopicSectionRequest ->
                            GroupMagazineHelper.createBoardForRootTopic(activity, event.section, event.rootTopicId, event.title)
                        is UserRequest2 ->
                            onNotificationsCountChanged(FlipboardManager.instance.currentUser.unreadNotificationCount)
                    }
                }
                .subscribe()
    }
}
