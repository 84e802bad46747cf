/*
 * Shows a user-comms prompt for a section and, when the user accepts, adds the section as a
 * favorite and follows up. The handler is itself a function of the item, so it can be passed
 * wherever such a callback is expected, and invoke only forwards to showAddToHome. The title and
 * description are both formatted with the same formatArg.
 */
package app.ads2

import ads.MagazineActions
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesManager
import flipboard.model.UserCommsItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class AddToHomeHandler(
    private val activity: FlipboardActivity,
    private val formatArg: String,
    private val section: Section,
    private val source: String
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        showAddToHome(item)
    }

    fun showAddToHome(item: UserCommsItem) {
        // The with block puts UserCommsManager's presentItem extension and formatText in scope for
        // the item.
        with(UserCommsManager) {
            item.presentItem(
                    activity = activity,
                    title = formatText(item.title, formatArg),
                    description = formatText(item.description, formatArg),
                    onAccept = { _, _ ->
                        val getHomeSection = FavoritesManager.addFavorite(section, source)
                        MagazineActions.performMagazineRequestDefaults(getHomeSection, activity, source, section,
                                UsageEvent.EventDataType.add_to_home, UsageEvent.MethodEventData.personalize,
                                source)
                        if (section.isPersonalizeShown) {
                            // Sections with personalize shown get the follow-up prompt. Otherwise
                            // a follow_button source only marks the follow tab tip as shown, and
                            // any other source does neither.
                            UserCommsManager.showTopicAddedCheckItOut(activity, section, source)
                        } else if (source == "follow_button") {
                            UserCommsManager.markShown("follow_tab_tip_id")
                        }
                    }
            )
        }
    }
}
