/*
 * Compose pieces for a comment area: a counts header, icon buttons for like, reply and new
 * comment, and an overflow button with a dropdown menu. The overflow menu's open flag lives in
 * remembered state; tapping the icon opens it, and a dismiss or any option click closes it. Option
 * labels come from getActionLabelResId, which turns each OverflowOptionType into a string
 * resource.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import flipboard.core.R
import typography.TextStyles
import ui.button.flIconButtonRes

@Composable
fun ItemCountsText(countDisplay: String) {
    // Background comes before padding in the modifier chain, so the surface color also fills the
    // padded area.
    Text(
        text = countDisplay,
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = com.flipboard.ui.core.R.color.surface_primary))
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
        style = TextStyles.ReadingStyles.subtitleStyle
    )
}

@Composable
fun LikeButton(
    modifier: Modifier,
    liked: Boolean,
    color: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit
) {
    // Liked state picks the filled heart and passes Color.Unspecified instead of the caller's
    // color; otherwise the outline heart gets the given color.
    flIconButtonRes(
        drawableRes = if (liked) {
            R.drawable.ic_blnc_heart_filled
        } else {
            R.drawable.ic_blnc_heart
        },
        onClick = onClick,
        modifier = modifier,
        padding = Modifier.padding(6.dp),
        color = if (liked) Color.Unspecified else color
    )
}

@Composable
fun MoreActionsOverflowButton(
    modifier: Modifier,
    color: Color,
    commentary: Commentary?,
    overflowOptions: List<OverflowMenuOption>
) {
    // Remembered across recompositions and starting closed, so the menu stays open or shut until a
    // click changes it.
    val isExpandedState = remember { mutableStateOf(false) }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        flIconButtonRes(
            drawableRes = R.drawable.ic_overflow,
            onClick = { isExpandedState.isExpanded = true },
            color = color
        )
        DropdownMenu(
            expanded = isExpandedState.isExpanded,
            onDismissRequest = { isExpandedState.isExpanded = false }
        ) {
            // One item per option in list order; every item hands the same commentary, possibly
            // null, to its action.
            overflowOptions.forEach { overflowMenuOption ->
                DropdownMenuItem(onClick = {
                    overflowMenuOption.onAction(commentary)
                    isExpandedState.isExpanded = false
                }) {
                    Text(
                        text = stringResource(id = getActionLabelResId(overflowMenuOption.optionType)),
                        style = TextStyles.ReadingStyles.bodyStyle
                    )
                }
            }
        }
    }
}

/**
 * Reads and writes go through value, so setting it triggers recomposition of composables reading
 * it.
 */
private inline var MutableState<Boolean>.isExpanded: Boolean
    get() = value
    set(value) { this.value = value }

@Composable
fun NewCommentButton(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    onSelect: () -> Unit
) {
    flIconButtonRes(
        R.drawable.ic_blnc_comment,
        onClick = onSelect,
        modifier = modifier,
        color = color
    )
}

@Composable
fun ReplyButton(
    modifier: Modifier,
    color: Color, onSelect: () -> Unit
) {
    flIconButtonRes(
        R.drawable.ic_reply_action,
        onClick = onSelect,
        modifier = modifier,
        color = color
    )
}

fun getActionLabelResId(type: OverflowOptionType): Int {
    // With no else branch, each OverflowOptionType constant needs its own branch here; for example
    // MUTE maps to the hide confirm button string.
    return when (type) {
        OverflowOptionType.COPY -> R.string.copy_button
        OverflowOptionType.BLOCK -> R.string.block_user_confirm_button
        OverflowOptionType.REPORT -> R.string.flag_inappropriate
        OverflowOptionType.MUTE -> R.string.hide_confirm_button
        OverflowOptionType.REMOVE -> R.string.action_sheet_remove_comment
    }
}
