/*
 * Builds the Custom Tabs secondary toolbar of four action buttons (like or star, comment, flip,
 * share or boost) and the overflow menu items. Toolbar taps and menu taps are both sent as
 * broadcasts to CustomTabsReceiver. handleActionClick maps a tapped view id or menu extra to an
 * ActionType, calls the stored callback, then rebuilds the toolbar on the current session.
 * attachCoreActions must run first, because it stores the states and callback that
 * handleActionClick reads; until then clicks are ignored.
 */
package customtabs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.RemoteViews
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.graphics.drawable.toBitmap
import app.util2.AndroidUtils
import com.flipboard.customTabs.CustomTabsReceiver
import app.util.PendingIntentFlags
import flipboard.core.R
import flipboard.gui.section.ActionButtonSpec.CountVisibility
import flipboard.gui.section.ActionStates
import flipboard.gui.section.ActionType
import flipboard.gui.section.ServiceType
import flipboard.gui.section.getCommentAction
import flipboard.gui.section.getFlipAction
import flipboard.gui.section.getLikeAction
import flipboard.gui.section.getMastodonBoostAction
import flipboard.gui.section.getShareAction
import flipboard.gui.section.getShareActionState
import flipboard.gui.section.getStarAction
import flipboard.gui.SocialCardHelper
import flipboard.service.FlipboardManager

object CoreActionsBar {
    /** The custom tab receiver reaches this object as `CoreActionsBar.instance`. */
    @JvmStatic
    val instance: CoreActionsBar
        get() = this

    /**
     * Singleton state, replaced on each attachCoreActions call. handleActionClick toggles
     * like.active on this same object, so the redrawn toolbar reflects the tap.
     */
    private var coreActionStates: ActionStates? = null
    private var onCoreActionClick: ((ActionType) -> Unit)? = null

    /**
     * These are the toolbar views that respond to taps; they are passed with the RemoteViews and
     * its one shared PendingIntent.
     */
    private val actionViewIds = intArrayOf(
        R.id.custom_tabs_core_actions_like_action,
        R.id.custom_tabs_core_actions_comment_action,
        R.id.custom_tabs_core_actions_flip_action,
        R.id.custom_tabs_core_actions_share_action
    )

    /**
     * One broadcast serves all toolbar buttons. It is mutable with FLAG_UPDATE_CURRENT so the
     * sender can add fill-in extras, such as the id of the tapped view.
     */
    private fun buildPendingIntent(context: Context): PendingIntent {
        val actionIntent = Intent(context.applicationContext, CustomTabsReceiver::class.java)
        return PendingIntent.getBroadcast(
            context.applicationContext,
            8765309,
            actionIntent,
            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, mutable = true)
        )
    }

    private fun buildRemoteViews(context: Context, coreActionStates: ActionStates): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.custom_tabs_core_actions)


        // The slot is a star for Mastodon and a like otherwise; the `when` covers all three
        // ServiceType values.
        val actionButton = when (coreActionStates.mode) {
            ServiceType.MASTODON -> getStarAction()
            ServiceType.FLIPBOARD, ServiceType.EXTERNAL -> getLikeAction()
        }
        // The selected icon is used only when the button is selectable and the item is liked;
        // otherwise the normal icon is tinted white.
        if (actionButton.isSelectable && coreActionStates.like.active) {
            remoteViews.setImageViewResource(R.id.custom_tabs_core_actions_like_action, actionButton.selectedIconResId)
        } else {
            val drawable: Drawable = AndroidUtils.tintDrawable(
                AndroidUtils.getDrawableOrThrow(context, actionButton.iconResId),
                AndroidUtils.getColorById(context, R.color.white)
            )
            // RemoteViews cannot carry a Drawable, so the tinted drawable is sent as a bitmap.
            remoteViews.setImageViewBitmap(R.id.custom_tabs_core_actions_like_action, drawable.toBitmap())
        }
        val likeCount = coreActionStates.like.count
        // The count is written unless the button hides zero counts and the count is 0; for
        // example, INVISIBLE_IF_ZERO with 0 likes leaves the text as the layout inflated it.
        if (actionButton.countDisplay != CountVisibility.INVISIBLE_IF_ZERO || likeCount != 0) {
            remoteViews.setTextViewText(
                R.id.custom_tabs_core_actions_like_count,
                coreActionStates.like.count.toString()
            )
        }
        remoteViews.setImageViewResource(R.id.custom_tabs_core_actions_comment_action, getCommentAction().iconResId)
        val commentCount = coreActionStates.comment.count
        if (getCommentAction().countDisplay != CountVisibility.INVISIBLE_IF_ZERO || commentCount != 0) {
            remoteViews.setTextViewText(
                R.id.custom_tabs_core_actions_comment_count,
                coreActionStates.comment.count.toString()
            )
        }
        remoteViews.setImageViewResource(R.id.custom_tabs_core_actions_flip_action, getFlipAction().iconResId)
        val flipCount = coreActionStates.flip.count
        if (getFlipAction().countDisplay != CountVisibility.INVISIBLE_IF_ZERO || flipCount != 0) {
            remoteViews.setTextViewText(
                R.id.custom_tabs_core_actions_flip_count,
                coreActionStates.flip.count.toString()
            )
        }
        // In Flipboard mode the share slot uses the share-state icon, while external mode uses the
        // plain share icon.
        val shareImageResId = when (coreActionStates.mode) {
            ServiceType.MASTODON -> getMastodonBoostAction().iconResId
            ServiceType.FLIPBOARD -> getShareActionState().iconResId
            ServiceType.EXTERNAL -> getShareAction().iconResId
        }
        remoteViews.setImageViewResource(R.id.custom_tabs_core_actions_share_action, shareImageResId)
        return remoteViews
    }

    /**
     * These extra values identify which overflow menu item fired; handleActionClick compares
     * against them.
     */
    private enum class ActionId(val id: String) {
        Like("action_like"),
        Comment("action_comment"),
        Flip("action_flip"),
        Share("action_share"),
        ExternalShare("action_external_share"),
        MastodonBoost("action_mastodon_boost")
    }


    /**
     * Each menu item needs its own request code, because PendingIntent matching ignores extras.
     * Sharing a code would return one PendingIntent still holding the first item's extra.
     */
    private fun buildActionIntent(
        context: Context,
        requestCode: Int,
        extra: String
    ): PendingIntent {
        val applicationContext = context.applicationContext
        val actionIntent = Intent(context.applicationContext, CustomTabsReceiver::class.java)
        actionIntent.putExtra("extra_menu_item_action", extra)
        // The intent is immutable because the menu intent needs no fill-in.
        return PendingIntent.getBroadcast(
            applicationContext,
            requestCode,
            actionIntent,
            PendingIntentFlags.withMutability(0, mutable = false)
        )
    }

    fun CustomTabsIntent.Builder.attachCoreActions(context: Context, coreActionStates: ActionStates, onCoreActionClick: (ActionType) -> Unit): CustomTabsIntent.Builder {
        // The states and callback are stored before the toolbar is built, so later broadcasts have
        // something to act on.
        this@CoreActionsBar.coreActionStates = coreActionStates
        this@CoreActionsBar.onCoreActionClick = onCoreActionClick
        val remoteViews = buildRemoteViews(context, coreActionStates)
        setSecondaryToolbarViews(
            remoteViews, actionViewIds, buildPendingIntent(context)
        )
        return this
    }

    /**
     * Adds four fixed menu items, plus a fifth only for Mastodon or external mode; Flipboard mode
     * gets just the four.
     */
    fun CustomTabsIntent.Builder.addActionItems(context: Context, serviceId: String?, coreActionsConfiguration: ServiceType): CustomTabsIntent.Builder {
        val service = FlipboardManager.instance.getConfigServiceOrDefault(serviceId)
        // The first letter is title-cased, so a label of "like" becomes "Like".
        val socialActionLabel = SocialCardHelper.getSocialActionLabel(context, service)
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

        addMenuItem(
            socialActionLabel, buildActionIntent(
                context, 555, ActionId.Like.id
            )
        )
        addMenuItem(
            context.getString(R.string.social_action_commentary), buildActionIntent(
                context, 556, ActionId.Comment.id
            )
        )
        addMenuItem(
            context.getString(R.string.flip_button), buildActionIntent(
                context, 557, ActionId.Flip.id
            )
        )
        addMenuItem(
            context.getString(R.string.share_button), buildActionIntent(
                context, 558, ActionId.Share.id
            )
        )
        // Request code 559 is shared by boost and repost, but at most one of them is added per
        // call, so the two never clash.
        if (coreActionsConfiguration == ServiceType.MASTODON) {
            addMenuItem(
                context.getString(R.string.social_action_boost_on_mastodon), buildActionIntent(
                    context, 559, ActionId.MastodonBoost.id
                )
            )
        } else if (coreActionsConfiguration == ServiceType.EXTERNAL) {
            addMenuItem(
            context.getString(R.string.social_action_repost), buildActionIntent(
                context, 559, ActionId.ExternalShare.id
            )
        )
        }
        return this
    }

    /**
     * A toolbar tap arrives as a view id and a menu tap as an action string; the first matching
     * branch wins. If no states or callback are stored yet, the call returns with no redraw.
     */
    fun handleActionClick(context: Context, actionViewId: Int, actionId: String?) {
        val states = coreActionStates ?: return
        val onClick = onCoreActionClick ?: return
        when {
            actionViewId == R.id.custom_tabs_core_actions_like_action || actionId == ActionId.Like.id -> {
                val actionType = when (states.mode) {
                    ServiceType.MASTODON -> getStarAction().type
                    ServiceType.FLIPBOARD, ServiceType.EXTERNAL -> getLikeAction().type
                }
                // The like state is toggled for both star and like before the callback runs, so
                // the rebuilt icon shows the new state.
                states.like.active = !states.like.active
                onClick(actionType)
            }
            actionViewId == R.id.custom_tabs_core_actions_comment_action || actionId == ActionId.Comment.id -> {
                onClick(ActionType.COMMENT)
            }
            actionViewId == R.id.custom_tabs_core_actions_flip_action || actionId == ActionId.Flip.id -> {
                onClick(ActionType.FLIP)
            }
            // The toolbar share button depends on mode, whereas the menu Share item below always
            // sends SHARE.
            actionViewId == R.id.custom_tabs_core_actions_share_action -> {
                val actionType = when (states.mode) {
                    ServiceType.MASTODON -> getMastodonBoostAction().type
                    ServiceType.FLIPBOARD -> getShareActionState().type
                    ServiceType.EXTERNAL -> getShareAction().type
                }
                onClick(actionType)
            }
            actionId == ActionId.Share.id -> {
                onClick(ActionType.SHARE)
            }
            actionId == ActionId.ExternalShare.id -> {
                onClick(ActionType.EXTERNAL_REPOST)
            }
            actionId == ActionId.MastodonBoost.id -> {
                onClick(ActionType.MASTODON_BOOST)
            }
        }
        // Update remote views after click
        CustomTabsSessionHolder.session?.setSecondaryToolbarViews(
            buildRemoteViews(context, states), actionViewIds, buildPendingIntent(context)
        )
    }
}
