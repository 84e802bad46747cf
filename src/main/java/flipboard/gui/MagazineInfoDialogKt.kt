/*
 * Compose building blocks for a magazine info screen: a top bar with a close icon and follow
 * button, a header with cover thumbnail and contributor byline, the contributors section header
 * and rows, the description, a notifications toggle and owner-only edit/delete buttons. None of
 * these composables hold state of their own. FollowState and InviteState from
 * MagazineInfoViewModel decide which buttons appear and how they are labelled and coloured, and
 * every user action goes back to the caller through a lambda. InfoHeader gets its byline from
 * generateContributorsDisplayString, which reads a string resource, so that helper can only run
 * during composition.
 */
package flipboard.gui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.flipboard.data.models.Commentary
import com.flipboard.ui.core.R as CoreCompatR
import flipboard.core.R
import flipboard.gui.MagazineInfoViewModel.FollowState
import flipboard.gui.MagazineInfoViewModel.InviteState
import flipboard.gui.section.SectionTextHelper
import flipboard.model.Author
import ui.button.flIconButtonRes
import ui.button.flIconButtonVector
import ui.button.flTextButton
import ui.images.UserAvatar
import typography.TextStyles
import typography.TextStyles.ReadingStyles
import typography.TextStyles.ListStyles
import typography.TextStyles.BylineStyles

/**
 * Header band showing the magazine cover, its name in uppercase on one line, and up to three lines
 * of contributor names, all in white on the header background colour.
 */
@Composable
internal fun InfoHeader(
    name: String,
    author: Author?,
    isOwner: Boolean,
    contributors: List<Commentary>,
    currentUserCommentary: Commentary?,
    imageUrl: String?
) {
    // Computed again on every recomposition of the header, from the same inputs the caller passes
    // in.
    val contributorsString = generateContributorsDisplayString(
        author,
        isOwner,
        contributors,
        currentUserCommentary
    )
    Row(
        modifier = Modifier
            .background(colorResource(R.color.magazine_info_header_background))
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(16.dp))
        MagazineThumbnail(
            name, imageUrl
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column only the width left between the thumbnail and the
        // trailing 16dp spacer, so long names and bylines are ellipsized instead of pushing the
        // row wider.
        Column(modifier = Modifier.wrapContentWidth().weight(1f)) {
            Text(
                text = name.uppercase(),
                color = colorResource(R.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = BylineStyles.bylineAuthorStyle
            )
            Text(
                text = contributorsString ?: "",
                color = colorResource(R.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = ListStyles.listItemStyle
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Fixed 56x69dp cover with 8dp rounded corners. It is either the loaded image or a logo
 * placeholder.
 */
@Composable
private fun MagazineThumbnail(
    title: String,
    imageUrl: String?
) {
    val shape = RoundedCornerShape(8.dp)
    val modifier = Modifier.size(56.dp, 69.dp)
    // Both a null and an empty URL fall back to the placeholder, so AsyncImage never gets an empty
    // model.
    if (imageUrl.isNullOrEmpty()) {
        // Placeholder with the Flipboard logo when the magazine has no cover image
        Box(
            modifier = modifier
                .border(BorderStroke(2.dp, colorResource(R.color.translucent_black_12)), shape)
                .background(colorResource(CoreCompatR.color.surface_primary_reverse), shape)
                .clip(shape),
            contentAlignment = Alignment.Center
        ) {
            // The logo is decorative, so it has an empty content description.
            // Alignment.BottomStart plus 10dp padding overrides the Box's centre alignment for
            // this child.
            Icon(
                painterResource(R.drawable.ic_flip_logo_small),
                "",
                Modifier.align(Alignment.BottomStart).padding(10.dp),
                tint = Color.White
            )
        }
    } else {
        // Crop scales the image to fill the whole 56x69 box and trims the overflow. The magazine
        // title serves as its accessibility description.
        AsyncImage(
            model = imageUrl,
            contentDescription = title,
            modifier = modifier.clip(shape),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Pill-shaped button whose label, colours and clickability all come from the FollowState. Owner is
 * a blue badge with white text, Follow is a white fill with gray text, and Unfollow is a white
 * outline with white text on a transparent fill.
 */
@Composable
private fun ActionButton(
    action: FollowState,
    onClick: () -> Unit
) {
    // Any state other than Owner, Follow or Unfollow gets an empty label.
    val label = when (action) {
        FollowState.Owner -> stringResource(R.string.magazine_info_owner)
        FollowState.Follow -> stringResource(R.string.social_button_follow)
        FollowState.Unfollow -> stringResource(R.string.unfollow_button)
        else -> ""
    }
    // Only Follow uses dark text, because it is the only state with a white fill.
    val textColor = if (action == FollowState.Follow) {
        colorResource(R.color.gray)
    } else {
        colorResource(R.color.white)
    }
    val backgroundColor = when (action) {
        FollowState.Owner -> colorResource(R.color.magazine_info_owner_blue)
        FollowState.Follow -> colorResource(R.color.white)
        else -> Color.Transparent
    }
    val borderStroke = when (action) {
        FollowState.Owner -> BorderStroke(1.dp, colorResource(R.color.magazine_info_owner_blue))
        FollowState.Follow -> BorderStroke(1.dp, colorResource(R.color.white))
        else -> BorderStroke(1.dp, colorResource(R.color.white))
    }
    // FollowState.None hides the button with an animation rather than showing an empty pill.
    AnimatedVisibility(visible = action != FollowState.None) {
        // Clicks are enabled only for Follow and Unfollow, so the Owner badge is shown but ignores
        // taps.
        Box(
            modifier = Modifier
                .clickable(
                    enabled = action == FollowState.Follow || action == FollowState.Unfollow,
                    role = Role.Button,
                    onClick = onClick
                )
                .background(backgroundColor, RoundedCornerShape(8.dp))
                .border(borderStroke, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label.uppercase(),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                color = textColor,
                style = TextStyle(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = TextStyles.fontFamily,
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}

/**
 * Section title for contributors, followed by up to two text buttons. The first is the
 * invite-state button (leave, invite others or verify). The second is the edit/manage button,
 * shown only to an owner.
 */
@Composable
internal fun ContributorHeader(
    action: FollowState,
    inviteState: InviteState,
    isOwnerOrVisible: Boolean,
    isEditable: Boolean,
    onLeave: () -> Unit,
    onEdit: () -> Unit
) {
    // Holds a colour resource id rather than an icon. Leave turns both buttons brand red, and
    // every other state uses black text.
    val headerIcon = when (inviteState) {
        InviteState.Leave -> R.color.brand_red
        else -> R.color.text_black
    }
    // Whatever the label says, the button below always calls onLeave, so the caller must branch on
    // inviteState itself.
    val labelString = when (inviteState) {
        InviteState.Leave -> stringResource(R.string.magazine_info_leave_contributors)
        InviteState.InviteOthers -> stringResource(R.string.invite_contributors_short_button)
        InviteState.Verify -> stringResource(R.string.accept_invite_magazine_cover_button)
        else -> ""
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.contributors_header).uppercase(),
            color = colorResource(CoreCompatR.color.text_tertiary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TextStyles.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Both conditions must hold: for example, Owner with isOwnerOrVisible false hides the edit
        // button.
        val showEdit = (action == FollowState.Owner) && isOwnerOrVisible
        val showLabel = inviteState != InviteState.None

        // When the edit button follows, the label drops its 12dp bottom padding, so the 12dp gap
        // appears once under the last visible button. Both shown gives 0dp then 12dp. Label only
        // gives 12dp.
        AnimatedVisibility(
            visible = showLabel,
            modifier = Modifier.padding(bottom = if (showEdit) 0.dp else 12.dp)
        ) {
            flTextButton(
                onClick = onLeave,
                text = labelString,
                contentColor = colorResource(headerIcon)
            )
        }
        AnimatedVisibility(
            visible = showEdit,
            modifier = Modifier.padding(bottom = 12.dp)
        ) {
            // isEditable only changes the wording between edit and manage. Both variants call the
            // same onEdit.
            val text = if (isEditable)
                stringResource(R.string.magazine_menu_edit_contributors)
            else stringResource(R.string.magazine_info_manage_contributors)

            flTextButton(
                onClick = onEdit,
                text = text,
                contentColor = colorResource(headerIcon)
            )
        }
    }
}

/**
 * One row of the contributors list: avatar, name, optional description, an owner badge for the
 * owner row and an optional remove button. Tapping anywhere on the row calls onDetails.
 */
@Composable
internal fun ContributorItem(
    name: String,
    description: String?,
    imageUrl: String?,
    canRemove: Boolean,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    isOwnerRow: Boolean = false,
    onDetails: () -> Unit,
    onRemove: () -> Unit
) {
    // Only the first and last rows of the list get rounded corners
    val shape = if (isFirst && isLast) {
        // A list with a single row is both first and last, so this branch must come before the
        // others to round all four corners.
        RoundedCornerShape(14.dp)
    } else if (isFirst) {
        RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
    } else if (isLast) {
        RoundedCornerShape(bottomEnd = 14.dp, bottomStart = 14.dp)
    } else {
        RectangleShape
    }
    // The owner row never offers removal, even when canRemove is true.
    val showRemove = canRemove && !isOwnerRow
    // The background is applied before the padding, so the fill covers the 8dp vertical padding.
    // The clickable is applied after it, so only the area inside that padding reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(CoreCompatR.color.surface_tertiary), shape)
            .padding(vertical = 8.dp)
            .clickable(enabled = true, role = Role.Button, onClick = onDetails),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(12.dp))
        UserAvatar(
            48.dp,
            name,
            imageUrl
        )
        Spacer(modifier = Modifier.width(16.dp))
        Column(
            modifier = Modifier.wrapContentWidth().weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = name,
                color = colorResource(CoreCompatR.color.text_primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A null description drops the second line entirely. An empty string still adds an
            // empty Text.
            if (description != null) {
                Text(
                    text = description,
                    color = colorResource(CoreCompatR.color.text_tertiary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
        // Reuses the Owner pill as a read-only badge. The no-op lambda never fires, because
        // ActionButton disables clicks for Owner.
        if (isOwnerRow) {
            ActionButton(FollowState.Owner, {})
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The remove icon has an empty content description and calls onRemove independently of the
        // row's onDetails.
        if (showRemove) {
            flIconButtonRes(
                R.drawable.ic_clear_round,
                onRemove,
                Modifier,
                enabled = true,
                contentDescription = "",
                tint = colorResource(R.color.gray45)
            )
        }
    }
}

/**
 * Magazine description paragraph, set 24dp below the previous section.
 */
@Composable
internal fun InfoDescription(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .padding(top = 24.dp),
        color = colorResource(CoreCompatR.color.text_secondary),
        style = ReadingStyles.bodySemiBoldStyle
    )
}

/**
 * Stateless notifications toggle. The caller owns the enabled value and must pass the new value
 * back in, otherwise neither the switch nor the row appears to change.
 */
@Composable
internal fun NotificationsSection(
    enabled: Boolean,
    onChanged: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.magazine_info_notifications).uppercase(),
            color = colorResource(CoreCompatR.color.text_tertiary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TextStyles.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        Spacer(modifier = Modifier.height(22.dp))
        // Tapping anywhere on the row acts like tapping the switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The row sends the inverse of the current value. For example, enabled=true
                    // sends false, the same value the Switch itself reports through
                    // onCheckedChange.
                    onChanged.invoke(!enabled)
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Notifications,
                stringResource(R.string.magazine_info_content_updates),
                Modifier.size(14.dp),
                tint = colorResource(CoreCompatR.color.icon_primary)
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = stringResource(R.string.magazine_info_content_updates),
                modifier = Modifier.wrapContentWidth().weight(1f),
                color = colorResource(CoreCompatR.color.text_primary),
                style = ReadingStyles.smallCaptionStyle
            )
            // Only the thumb colours are customised: brand red when on, the divider colour when
            // off.
            Switch(
                checked = enabled,
                onCheckedChange = onChanged,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colorResource(R.color.brand_red),
                    uncheckedThumbColor = colorResource(CoreCompatR.color.divider_tertiary)
                )
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Divider(color = colorResource(R.color.gray45))
        Spacer(modifier = Modifier.height(16.dp))
        // Explanatory text placed under a divider, below the toggle row.
        Text(
            text = stringResource(R.string.magazine_info_turn_on_updates_explanation),
            color = colorResource(CoreCompatR.color.text_tertiary),
            style = ReadingStyles.subtitleStyle
        )
    }
}

/**
 * Centred owner-only buttons for editing the magazine details and deleting the magazine. The
 * delete button is brand red.
 */
@Composable
internal fun OwnerActions(onEdit: () -> Unit, onDelete: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        flTextButton(
            onClick = onEdit,
            text = stringResource(R.string.magazine_info_edit_magazine_details),
            contentColor = colorResource(R.color.text_black)
        )
        flTextButton(
            onClick = onDelete,
            text = stringResource(R.string.delete_section_alert_title),
            contentColor = colorResource(R.color.brand_red)
        )
    }
}

/**
 * Top row with a close icon at the start and the follow action pill at the end. The weighted
 * spacer pushes the pill to the right edge, 16dp in from it.
 */
@Composable
internal fun TopBar(
    action: FollowState,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    Row(
        modifier = Modifier
            .background(colorResource(R.color.magazine_info_header_background))
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Wrapping onBack in a lambda defers the call until the icon is clicked.
        flIconButtonVector(
            Icons.Outlined.Close,
            { onBack() },
            tint = colorResource(CoreCompatR.color.text_primary)
        )
        Spacer(modifier = Modifier.weight(1f))
        ActionButton(action, onAction)
        Spacer(modifier = Modifier.width(16.dp))
    }
}

@Composable
fun generateContributorsDisplayString(
    author: Author?,
    isOwner: Boolean,
    magazineContributors: List<Commentary>,
    commentary: Commentary?
): String? {
    val youInText = stringResource(R.string.magazine_info_contributors_you_append)
    val youSuffix = "(${youInText})"
    // A commentary without a display name produces no current-user entry at all, rather than a
    // bare suffix.
    val currentUserDisplay = if (commentary != null) {
        commentary.authorDisplayName.let { name ->
            val appended = if (name != null) name + " " + youSuffix else null
            appended
        }
    } else {
        null
    }
    val entries = mutableListOf<String>()
    // When the viewer owns the magazine, the commentary entry is skipped, and the suffix is put on
    // the author entry below instead.
    if (currentUserDisplay != null && !isOwner) {
        entries.add(currentUserDisplay)
    }
    // An author with a null display name is left out, so the list may start directly with the
    // contributors.
    if (author != null && author.authorDisplayName != null) {
        val authorDisplay = if (isOwner) {
            val base = author.authorDisplayName
            base + " " + youSuffix
        } else {
            author.authorDisplayName
        }
        entries.add(authorDisplay)
    }
    // minus removes only the first element equal to the current user's commentary, so the user
    // does not appear a second time. A null commentary removes nothing. Contributors without a
    // display name are dropped.
    entries.addAll(
        magazineContributors
            .minus(commentary)
            .mapNotNull { it?.authorDisplayName }
    )
    // joinBylines gets a separate list copy along with the limit 3. A null result from it becomes
    // an empty string, so callers always receive text.
    return entries
        .toList()
        .let { list -> SectionTextHelper.joinBylines(list, 3) }
        ?: ""
}
