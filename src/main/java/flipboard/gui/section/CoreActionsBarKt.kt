/*
 * Renders a horizontal bar of four action buttons for a feed item and reports every tap back
 * through a single callback. CoreActionsBar chooses specs from the private ActionButtonSpec
 * constants by ActionStates.mode and pairs each with its matching ActionState. CoreActionButton
 * then turns one spec plus one state into a clickable icon with an optional count. The specs are
 * built once and shared by every bar, while all per-item data (count, active, enabled, visible)
 * arrives through ActionStates on each recomposition. The public getters hand out these same spec
 * instances.
 */
package flipboard.gui.section

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R
import typography.scaledTextSize
import util.formatCount

/**
 * Action button specifications for all supported actions
 */
private val likeAction = ActionButtonSpec(
    type = ActionType.LIKE,
    contentDescriptionResId = R.string.like_button,
    iconResId = R.drawable.ic_blnc_heart,
    isSelectable = true,
    selectedIconResId = R.drawable.ic_blnc_heart_filled,
    tintSelectedIcon = false,
    isLongPressable = true,
)

/**
 * Star replaces the heart on Mastodon items but keeps type LIKE, so onActionClick receives
 * ActionType.LIKE from either button and callers cannot tell them apart by type.
 */
private val starAction = ActionButtonSpec(
    type = ActionType.LIKE,
    contentDescriptionResId = R.string.social_action_star,
    iconResId = R.drawable.ic_blnc_star,
    isSelectable = true,
    selectedIconResId = R.drawable.ic_blnc_star_filled,
    tintSelectedIcon = false,
    isLongPressable = true,
)

private val commentAction = ActionButtonSpec(
    type = ActionType.COMMENT,
    contentDescriptionResId = R.string.write_a_caption_placeholder,
    iconResId = R.drawable.ic_blnc_comment,
)

private val flipAction = ActionButtonSpec(
    type = ActionType.FLIP,
    contentDescriptionResId = R.string.action_sheet_flip_item_into_magazine,
    iconResId = R.drawable.ic_blnc_flip,
    isLongPressable = true,
)

/**
 * Share, repost and boost use ALWAYS_GONE, so CoreActionButton never composes their count Text and
 * the trailing button takes only its icon width.
 */
private val shareAction = ActionButtonSpec(
    type = ActionType.SHARE,
    contentDescriptionResId = R.string.share_button,
    iconResId = R.drawable.ic_blnc_share,
    countDisplay = ActionButtonSpec.CountVisibility.ALWAYS_GONE,
)

private val externalRepostAction = ActionButtonSpec(
    type = ActionType.EXTERNAL_REPOST,
    contentDescriptionResId = R.string.social_action_repost,
    iconResId = R.drawable.ic_boost,
    countDisplay = ActionButtonSpec.CountVisibility.ALWAYS_GONE,
)

/**
 * Shares the ic_boost drawable with externalRepostAction; the two differ only in type and
 * description, so callers tell them apart by MASTODON_BOOST versus EXTERNAL_REPOST.
 */
private val mastodonBoostAction = ActionButtonSpec(
    type = ActionType.MASTODON_BOOST,
    contentDescriptionResId = R.string.social_action_boost_on_mastodon,
    iconResId = R.drawable.ic_boost,
    countDisplay = ActionButtonSpec.CountVisibility.ALWAYS_GONE,
)

/**
 * Core Actions Bar Composable
 * 
 * Displays a row of action buttons (like or star, comment, flip, repost/boost/share).
 */
@Composable
fun CoreActionsBar(
    coreActionStates: ActionStates,
    backgroundAlwaysDark: Boolean = false,
    isDark: Boolean = false,
    onActionClick: ((ActionType, isLongPress: Boolean) -> Unit)? = null,
) {
    // backgroundAlwaysDark and isDark do different jobs here: backgroundAlwaysDark only removes
    // the three weighted spacers, while isDark is what each button receives as its own
    // backgroundAlwaysDark and so selects the white tint. When the spacers are present their
    // weights absorb all leftover width, leaving SpaceBetween nothing to distribute; without them
    // SpaceBetween spreads the four buttons edge to edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Like, or star for Mastodon
        CoreActionButton(
            spec = when (coreActionStates.mode) {
                // Only MASTODON swaps in the star; FLIPBOARD and EXTERNAL both get the heart, and
                // in every mode the state read is coreActionStates.like.
                ServiceType.MASTODON -> starAction
                else -> likeAction
            },
            state = coreActionStates.like,
            backgroundAlwaysDark = isDark,
            onActionClick = onActionClick,
        )

        // Flex space before comment (only when not using background)
        if (!backgroundAlwaysDark) {
            // Each of the three spacers has weight 1f, so leftover width is split into equal gaps,
            // e.g. 90dp of slack gives 30dp between each pair of buttons.
            Spacer(modifier = Modifier.weight(1f))
        }

        CoreActionButton(
            spec = commentAction,
            state = coreActionStates.comment,
            backgroundAlwaysDark = isDark,
            onActionClick = onActionClick,
        )

        // Flex space between comment and flip (only when not using background)
        if (!backgroundAlwaysDark) {
            Spacer(modifier = Modifier.weight(1f))
        }

        CoreActionButton(
            spec = flipAction,
            state = coreActionStates.flip,
            backgroundAlwaysDark = isDark,
            onActionClick = onActionClick,
        )

        // Flex space after flip (only when not using background)
        if (!backgroundAlwaysDark) {
            Spacer(modifier = Modifier.weight(1f))
        }

        // External repost, Mastodon boost, or Share stays at end
        when (coreActionStates.mode) {
            // The trailing slot reads a different ActionState per mode (externalRepost,
            // mastodonBoost or share); only the chosen button is composed, so the other two states
            // have no effect for this item.
            ServiceType.EXTERNAL -> {
                CoreActionButton(
                    spec = externalRepostAction,
                    state = coreActionStates.externalRepost,
                    backgroundAlwaysDark = isDark,
                    onActionClick = onActionClick,
                )
            }
            ServiceType.MASTODON -> {
                CoreActionButton(
                    spec = mastodonBoostAction,
                    state = coreActionStates.mastodonBoost,
                    backgroundAlwaysDark = isDark,
                    onActionClick = onActionClick,
                )
            }
            else -> {
                CoreActionButton(
                    spec = shareAction,
                    state = coreActionStates.share,
                    backgroundAlwaysDark = isDark,
                    onActionClick = onActionClick,
                )
            }
        }
    }
}

/**
 * Individual action button (icon + count)
 * With tap and optional long-press support
 */
@Composable
private fun CoreActionButton(
    spec: ActionButtonSpec,
    state: ActionState,
    backgroundAlwaysDark: Boolean,
    onActionClick: ((ActionType, isLongPress: Boolean) -> Unit)? = null,
) {
    // isCountInvisible is true only for INVISIBLE_IF_ZERO with a count of exactly 0; a count of 1
    // or more, or any other countDisplay, leaves it false.
    val count = state.count

    // Determine visibility based on countDisplay preference
    val isCountInvisible = spec.countDisplay == ActionButtonSpec.CountVisibility.INVISIBLE_IF_ZERO && count == 0

    // clip precedes the click modifier so the press feedback is bounded by the 4dp corners; the
    // 0.5 alpha dims icon and count together when state.visible is false, and the padding sits
    // inside the click area, enlarging the touch target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .then(
                // Only add long-press support if the action supports it
                if (spec.isLongPressable && state.enabled && !isCountInvisible) {
                    // Long press is wired only when the spec allows it, state.enabled is true and
                    // the count is not hidden; otherwise the plain clickable below is used and a
                    // long press reports nothing. Both branches gate clicks on state.visible, not
                    // state.enabled, so a visible button with enabled false still reports taps.
                    Modifier.combinedClickable(
                        enabled = state.visible,
                        onClick = {
                            onActionClick?.invoke(spec.type, false)
                        },
                        onLongClick = {
                            onActionClick?.invoke(spec.type, true)
                        },
                    )
                } else {
                    // With a null onActionClick the button still accepts taps but reports nothing.
                    Modifier.clickable(
                        enabled = state.visible,
                        onClick = { onActionClick?.invoke(spec.type, false) },
                    )
                }
            )
            .alpha(if (state.visible) 1f else 0.5f)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same tint resource also colors the count text, so icon and number always match.
        val iconTintResId = if (backgroundAlwaysDark) {
            R.color.white
        } else {
            @Suppress("DEPRECATION")
            com.flipboard.ui.core.R.color.icon_primary
        }

        // Only selectable specs (like and star here) switch to the filled drawable when
        // state.active is true; for all other specs state.active has no effect on the icon.
        val iconResId = if (spec.isSelectable && state.active) {
            spec.selectedIconResId
        } else {
            spec.iconResId
        }

        // A selected icon keeps its own colors unless tintSelectedIcon is set
        val iconColor = if (spec.isSelectable && state.active && !spec.tintSelectedIcon) {
            // Color.Unspecified makes Icon draw the painter untinted, so the filled heart or star
            // keeps the drawable's own colors; like and star both set tintSelectedIcon false, so
            // this branch applies whenever either is active.
            Color.Unspecified
        } else {
            colorResource(iconTintResId)
        }

        Icon(
            painter = painterResource(id = iconResId),
            contentDescription = stringResource(id = spec.contentDescriptionResId),
            tint = iconColor,
        )

        // Any countDisplay other than ALWAYS_GONE composes the Text at a fixed 48dp width, so a
        // hidden or short count reserves the same space and the buttons do not shift as counts
        // change.
        if (spec.countDisplay != ActionButtonSpec.CountVisibility.ALWAYS_GONE) {
            Text(
                text = count.formatCount(),
                modifier = Modifier
                    .width(48.dp)
                    .padding(start = 8.dp)
                    .alpha(
                        when {
                            // Alpha 0 hides the number but keeps its 48dp slot; for example,
                            // INVISIBLE_IF_ZERO with count 0 leaves a blank gap, while count 5
                            // shows at full alpha.
                            isCountInvisible -> 0f
                            // The Row already applies 0.5 when not visible, so this second 0.5
                            // multiplies to about 0.25 opacity, making the count fainter than the
                            // icon.
                            !state.visible -> 0.5f
                            else -> 1f
                        }
                    ),
                color = colorResource(iconTintResId),
                fontSize = scaledTextSize(12),
            )
        }
    }
}

// Accessors for the action specs
fun getLikeAction() = likeAction
fun getStarAction() = starAction
fun getCommentAction() = commentAction
fun getFlipAction() = flipAction
/**
 * getShareActionState below returns this same shareAction spec object, not an ActionState.
 */
fun getShareAction() = shareAction
/** The share button of items of the app's own service. */
fun getShareActionState() = shareAction
fun getExternalRepostAction() = externalRepostAction
fun getMastodonBoostAction() = mastodonBoostAction
