/*
 * Defines a fixed set of in-app messages keyed by their ids: a slide-up dialog, hint tooltips, a
 * full-screen multi-page intro and a snackbar. Each text is resolved from the string resources of
 * the given Context. Items link to each other through SEQUENCE actions whose target is another key
 * of the same map. Adding a magazine to home leads to the check-it-out snackbar, then the home
 * tip, and then the personalize tip, which has no primary action and ends the chain. Images for
 * the multi-page intro are not stored in the items; getPageDrawableIds returns them separately by
 * item id.
 */
package app.ads2

import android.content.Context
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType

/**
 * Builds the catalog of user communications items.
 */
internal object UserCommsCatalog {

    /**
     * A new map is built on every call, and getString runs for every text at that time, so the
     * texts follow the passed Context's current configuration. Each key repeats its item's id
     * field. With mapOf, a repeated key keeps only the last entry, so a new entry needs a unique
     * key that matches its id. A SEQUENCE action's second argument names another key in this map,
     * for example "topic_added_to_home_tip". displayMs = 5000 is set only on the snackbar item.
     * hintDirection is given only for the tooltip-style items and the snackbar; the dialog and the
     * full-screen intro leave it at its default.
     */
    fun buildUserComms(context: Context): Map<String, UserCommsItem> = mapOf(

        "add_magazine_to_home" to UserCommsItem(
            id = "add_magazine_to_home",
            type = UserCommsType.DIALOG,
            title = context.getString(R.string.add_to_home_alert_title_format),
            message = context.getString(R.string.add_to_home_alert_message),
            displayType = UserCommsDisplayType.SLIDE_UP_SHEET,
            primaryButton = context.getString(R.string.action_sheet_add_to_home),
            primaryAction = UserCommsAction(
                UserCommsActionType.SEQUENCE,
                "topic_added_to_home_check_it_out"
            ),
            secondaryButton = context.getString(R.string.not_now_button),
            pages = null
        ),

        "follow_tab_tip_id" to UserCommsItem(
            id = "follow_tab_tip_id",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_follow_tab_tip),
            message = null,
            displayType = UserCommsDisplayType.HINT,
            primaryButton = null,
            primaryAction = null,
            secondaryButton = null,
            pages = null,
            hintDirection = PopoverWindow.Orientation.VERTICAL
        ),

        "launch_group_magazines" to UserCommsItem(
            id = "launch_group_magazines",
            type = UserCommsType.EDU,
            title = null,
            message = null,
            displayType = UserCommsDisplayType.FULL_SCREEN,
            primaryButton = context.getString(R.string.get_started_button),
            primaryAction = null,
            secondaryButton = null,
            pages = listOf(
                UserCommsPage(
                    "launch_group_magazines",
                    context.getString(R.string.edu_group_magazine_create_title),
                    null,
                    context.getString(R.string.edu_group_magazine_create_subtitle),
                    null,
                    null
                ),
                UserCommsPage(
                    "launch_group_magazines",
                    context.getString(R.string.edu_group_magazine_invite_title),
                    null,
                    context.getString(R.string.edu_group_magazine_invite_subtitle),
                    null,
                    null
                ),
                UserCommsPage(
                    "launch_group_magazines",
                    context.getString(R.string.edu_group_magazine_flip_title),
                    null,
                    context.getString(R.string.edu_group_magazine_flip_subtitle),
                    null,
                    null
                )
            )
        ),

        "personalize_for_you" to UserCommsItem(
            id = "personalize_for_you",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_personalize_for_you),
            message = null,
            displayType = UserCommsDisplayType.HINT,
            primaryButton = context.getString( R.string.hint_dismiss),
            primaryAction = UserCommsAction(
                UserCommsActionType.CUSTOM,
                "todo"
            ),
            secondaryButton = context.getString(R.string.hint_dismiss),
            pages = null,
            hintDirection = PopoverWindow.Orientation.VERTICAL
        ),

        "search_more_topics_tooltip" to UserCommsItem(
            id = "search_more_topics_tooltip",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.hint_search_more_topics),
            message = null,
            displayType = UserCommsDisplayType.HINT,
            primaryButton = null,
            primaryAction = null,
            secondaryButton = context.getString(R.string.hint_dismiss),
            pages = null,
            hintDirection = PopoverWindow.Orientation.VERTICAL
        ),

        "topic_added_to_home_check_it_out" to UserCommsItem(
            id = "topic_added_to_home_check_it_out",
            type = UserCommsType.DIRECT_RESPONSE,
            title = context.getString(R.string.edu_topic_added_home_check_it_out_title),
            message = null,
            displayType = UserCommsDisplayType.SNACKBAR,
            primaryButton = context.getString(R.string.edu_topic_added_home_check_it_out_action_button),
            primaryAction = UserCommsAction(
                UserCommsActionType.SEQUENCE,
                "topic_added_to_home_tip"
            ),
            secondaryButton = null,
            pages = null,
            displayMs = 5000,
            hintDirection = PopoverWindow.Orientation.VERTICAL
        ),

        "topic_added_to_home_tip" to UserCommsItem(
            id = "topic_added_to_home_tip",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_topic_added_topic_home_tip_title),
            message = null,
            displayType = UserCommsDisplayType.HINT,
            primaryButton = context.getString( R.string.hint_dismiss),
            primaryAction = UserCommsAction(
                UserCommsActionType.SEQUENCE,
                "topic_added_personalize_tip"
            ),
            secondaryButton = context.getString(R.string.hint_dismiss),
            pages = null,
            hintDirection = PopoverWindow.Orientation.VERTICAL
        ),

        "topic_added_personalize_tip" to UserCommsItem(
            id = "topic_added_personalize_tip",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_personalize_topic_tip_title),
            message = null,
            displayType = UserCommsDisplayType.HINT,
            primaryButton = null,
            primaryAction = null,
            secondaryButton = context.getString(R.string.hint_dismiss),
            pages = null,
            hintDirection = PopoverWindow.Orientation.VERTICAL
        )
    )

    /**
     * Only "launch_group_magazines" has images. Any other id, including ids that are not in the
     * catalog, gets an empty list rather than null. The three drawables here match, in count and
     * order, the three pages that buildUserComms creates for that item. If you add, remove or
     * reorder pages there, make the same change here.
     */
    fun getPageDrawableIds(userCommId: String): List<Int> = when (userCommId) {
        "launch_group_magazines" -> listOf(
            R.drawable.edu_group_magazine_page_one,
            R.drawable.edu_group_magazine_page_two,
            R.drawable.edu_group_magazine_page_three
        )
        else -> listOf()
    }
}
