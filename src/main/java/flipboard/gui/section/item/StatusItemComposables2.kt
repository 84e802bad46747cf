/*
 * Compose building blocks for one comment card: a spaced action bar, an author bar, an overflow
 * menu with confirmation dialogs, and a top bar that shows the comment text with mentions above
 * its author row. The composables hold no copy of the comment data; every user intent leaves
 * through the callbacks passed in. The only local state is the menu's expanded flag and three
 * dialog flags, kept with remember inside CommentDropDownMenu. A menu item raises a flag, and the
 * next recomposition shows the matching dialog; only confirming that dialog hands the comment to
 * the caller's callback. The internal setters at the end write a Boolean into a MutableState that
 * the caller supplies.
 */
package flipboard.gui.section.item

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.section.ActionStates
import flipboard.gui.section.ActionType
import flipboard.gui.section.CoreActionsBar
import app.feed.Mention
import app.feed.MentionEditor
import app.feed.findAuthorSectionLink
import ui.dialog.AlertDialogKt
import ui.button.flIconButtonVector
import androidx.compose.foundation.layout.size
import ui.images.ImageViews
import typography.TextStyles
import qb.StyledText
import app.mentions.TextWithMentions

/**
 * Emits a spacer, the bar and a spacer without a layout container of its own, so the caller's
 * layout arranges them; the result is 12 dp of gap above and below CoreActionsBar.
 */
@Composable
private fun ActionBarSection(
    actionStates: ActionStates,
    onActionClick: (ActionType, Boolean) -> Unit
) {
    Spacer(modifier = Modifier.height(12.dp))
    CoreActionsBar(
        coreActionStates = actionStates,
        onActionClick = onActionClick
    )
    Spacer(modifier = Modifier.height(12.dp))
}

/**
 * Taps on the avatar and on the name both go through triggerAuthorLinkSelected, so they do nothing
 * when comment is null or has no author link.
 */
@Composable
private fun AuthorBar(
    comment: Commentary?,
    authorSid: String?,
    authorAvatar: String?,
    authorName: String,
    commentId: String,
    userRemoved: Boolean,
    onAuthorLinkSelected: (ValidSectionLink) -> Unit,
    onFlagInappropriateRequested: (Commentary) -> Unit,
    onBlockUserRequested: (Commentary) -> Unit,
    onHideUserRequested: (Commentary) -> Unit,
    onCommentRemoved: (() -> Unit)?
) {
    Row(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ImageViews.UserAvatar(
            size = 32.dp,
            name = authorName,
            imageUrl = authorAvatar,
            backgroundColor = colorResource(R.color.gray_lightest),
            onClick = { triggerAuthorLinkSelected(comment, onAuthorLinkSelected) }
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the name column all width left over after the avatar, which pushes the
        // menu icon to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            ClickableText(
                text = AnnotatedString(authorName),
                style = TextStyles.ReadingStyles.captionStyle
                    .copy(color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)),
                maxLines = 1,
                onClick = { triggerAuthorLinkSelected(comment, onAuthorLinkSelected) }
            )
            val authorLink = comment?.sectionLinks?.findAuthorSectionLink()
            val authorLinkText = authorLink?.title
            // Only when userRemoved is true and the author link has a title does the second line
            // show the tinted magazine text; in every other case it shows commentId. Here
            // authorLink!! cannot fail, because a non-null authorLinkText implies a non-null
            // authorLink.
            if (userRemoved && authorLinkText != null) {
                Text(
                    text = StyledText.formatWithTint(
                        com.flipboard.ui.core.R.color.text_primary_reverse,
                        R.string.added_to_magazine_format,
                        authorLinkText
                    ),
                    modifier = Modifier.clickable { onAuthorLinkSelected(authorLink!!) },
                    color = colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                    maxLines = 1,
                    style = TextStyles.ReadingStyles.captionStyle
                )
            } else {
                Text(
                    text = commentId,
                    color = colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                    maxLines = 1,
                    style = TextStyles.ReadingStyles.captionStyle
                )
            }
        }
        // The overflow menu is drawn only when there is a comment, since each of its actions
        // passes that comment on.
        comment?.let {
            CommentDropDownMenu(
                comment = it,
                userId = authorSid,
                flagInappropriate = onFlagInappropriateRequested,
                blockUser = onBlockUserRequested,
                hideUser = onHideUserRequested,
                cancelComment = onCommentRemoved
            )
        }
    }
}

/**
 * Returns early when comment or its sectionLinks is null; otherwise it passes the first link with
 * isAuthor set to the callback, and with no such link nothing is called.
 */
private fun triggerAuthorLinkSelected(
    comment: Commentary?,
    onAuthorLinkSelected: (ValidSectionLink) -> Unit
) {
    val linkList = comment?.sectionLinks ?: return
    linkList.firstOrNull { it.isAuthor }?.let {
        onAuthorLinkSelected(it)
    }
}

@Composable
private fun CommentDropDownMenu(
    comment: Commentary,
    userId: String?,
    flagInappropriate: (Commentary) -> Unit,
    blockUser: (Commentary) -> Unit,
    hideUser: (Commentary) -> Unit,
    cancelComment: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // These four flags survive recomposition but reset whenever this composable leaves
    // composition, for example when the list item is disposed.
    var dropDownExpanded by remember { mutableStateOf(false) }
    var flagConfirmShown by remember { mutableStateOf(false) }
    var blockUserConfirmShown by remember { mutableStateOf(false) }
    var hideConfirmShown by remember { mutableStateOf(false) }
    // Plain equality: if both comment.userId and userId are null they count as equal, and the
    // flag, block and hide items are hidden.
    val isAuthorOfComment = comment.userId == userId

    Box {
        // Toggles, so tapping the icon while the menu is open closes it again.
        flIconButtonVector(
            imageVector = Icons.Default.MoreVert,
            onClick = { dropDownExpanded = !dropDownExpanded },
            modifier = Modifier.size(24.dp),
            tint = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
        )
        DropdownMenu(
            expanded = dropDownExpanded,
            onDismissRequest = { dropDownExpanded = false }
        ) {
            // The copy item appears only when the comment has text; it puts that text on the
            // clipboard as a plain-text clip with a null label and then closes the menu.
            comment.text?.let { url ->
                DropdownMenuItem(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, url))
                    dropDownExpanded = false
                }) {
                    Text(stringResource(android.R.string.copy))
                }
            }
            // For comments by someone else, each moderation item closes the menu and raises its
            // own dialog flag instead of calling the callback, so the action always passes through
            // a confirmation dialog first.
            if (!isAuthorOfComment) {
                DropdownMenuItem(onClick = {
                    dropDownExpanded = false
                    flagConfirmShown = true
                }) {
                    Text(stringResource(R.string.flag_inappropriate))
                }
                DropdownMenuItem(onClick = {
                    dropDownExpanded = false
                    blockUserConfirmShown = true
                }) {
                    Text(stringResource(R.string.block_user_confirm_button))
                }
                DropdownMenuItem(onClick = {
                    dropDownExpanded = false
                    hideConfirmShown = true
                }) {
                    Text(stringResource(R.string.hide_confirm_button))
                }
            }
            // Unlike the moderation items, cancel has no dialog: it closes the menu and invokes
            // the callback at once, and it is absent when no callback was given.
            cancelComment?.let {
                DropdownMenuItem(onClick = {
                    dropDownExpanded = false
                    it()
                }) {
                    Text(stringResource(R.string.cancel_button))
                }
            }
        }
    }

    // The dialogs are emitted outside the Box, after the menu; onDismiss resets the flag, and
    // onConfirm passes the comment to flagInappropriate.
    if (flagConfirmShown) {
        AlertDialogKt.showAlertDialog(
            onDismiss = {
                flagConfirmShown = false
            },
            confirmText = stringResource(R.string.flag_inappropriate),
            onConfirm = {
                flagInappropriate(comment)
            },
            dismissText = stringResource(R.string.cancel_button),
            title = { Text(stringResource(R.string.flag_inappropriate)) },
            text = {}
        )
    }
    // The title is formatted with the author's display name, or with an empty string when that
    // name is null.
    if (blockUserConfirmShown) {
        AlertDialogKt.showAlertDialog(
            onDismiss = {
                blockUserConfirmShown = false
            },
            confirmText = stringResource(R.string.block_user_confirm_button),
            onConfirm = {
                blockUser(comment)
            },
            dismissText = stringResource(R.string.cancel_button),
            title = { Text(stringResource(R.string.block_user_alert_title, comment.authorDisplayName ?: "")) },
            text = {}
        )
    }
    // This is the only dialog with body text, and that text is also formatted with the display
    // name, empty when null.
    if (hideConfirmShown) {
        AlertDialogKt.showAlertDialog(
            onDismiss = {
                hideConfirmShown = false
            },
            confirmText = stringResource(R.string.hide_confirm_button),
            onConfirm = {
                hideUser(comment)
            },
            dismissText = stringResource(R.string.cancel_button),
            title = { Text(stringResource(R.string.hide_confirm_button)) },
            text = { Text(stringResource(R.string.confirm_mute_user_optional_msg_format, comment.authorDisplayName ?: "")) }
        )
    }
}

/**
 * Lays out the comment text first and the author row below it, on the secondary note surface color
 * with 16 dp of horizontal padding.
 */
@Composable
private fun TopBar(
    comment: Commentary,
    link: ValidSectionLink,
    userAvatarClick: () -> Unit,
    onMentionClick: (Mention) -> Unit,
    authorNameClick: () -> Unit,
    onCommentaryRemoved: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.note_surface_secondary))
            .padding(horizontal = 16.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        // Comment text
        val commentText = comment.text ?: ""
        // When the text is null or empty, the whole text block is skipped, including its trailing
        // 12 dp spacer.
        if (commentText.isNotEmpty()) {
            // Keyed on comment, so the MentionEditor is rebuilt only when a different comment
            // arrives, not on every recomposition.
            val mentionEditor = remember(comment) { with(MentionEditor) { comment.fromCommentary() } }
            // Shows at most 4 lines and can be expanded; a tap on the text calls userAvatarClick,
            // while a tap on a mention calls onMentionClick.
            TextWithMentions.textWithMentions(
                modifier = Modifier.fillMaxWidth(),
                mentionEditor = mentionEditor,
                onMentionClick = onMentionClick,
                style = TextStyles.ReadingStyles.smallCaptionStyle,
                color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                maxLines = 4,
                expandable = true,
                onClick = userAvatarClick
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Author row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Unlike the avatar in AuthorBar, this one has no click handler; only the name below
            // it reacts to taps.
            ImageViews.UserAvatar(
                size = 40.dp,
                name = comment.authorDisplayName ?: "",
                imageUrl = comment.authorImage?.firstCandidateUrl,
                backgroundColor = colorResource(R.color.gray_lightest)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = comment.authorDisplayName ?: "",
                    modifier = Modifier.clickable { authorNameClick() },
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                    maxLines = 1,
                    style = TextStyles.ReadingStyles.bodyStyle12
                )

                // Magazine addition text
                val userRemoved = link.title
                // The magazine line is drawn only when link.title is non-null; userRemoved here is
                // that title string.
                if (userRemoved != null) {
                    val formatString = stringResource(R.string.added_to_magazine_format, userRemoved)
                    // Highlight the magazine title inside the formatted text
                    val formatArgIndex = formatString.indexOf(userRemoved)
                    // The span tints just the title inside the formatted text. For example, if the
                    // formatted string were "Added to Tech" and the title "Tech", indexOf gives 9,
                    // so the span covers 9 to 13.
                    val text = AnnotatedString(
                        formatString,
                        listOf(
                            AnnotatedString.Range(
                                SpanStyle(color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)),
                                formatArgIndex,
                                userRemoved.length + formatArgIndex
                            )
                        )
                    )
                    // A tap anywhere on this line calls onCommentaryRemoved.
                    Text(
                        text = text,
                        modifier = Modifier.clickable { onCommentaryRemoved() },
                        color = colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                        maxLines = 1,
                        style = TextStyles.ReadingStyles.bodyStyle12
                    )
                }
            }
        }

        // Bottom spacing that matches the 16 dp spacer at the top of the column.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

// State setters of the comment drop-down menu, used by its menu actions (DismissAnd*Action).

internal fun setDropDownExpanded(dropDownExpanded: MutableState<Boolean>, expanded: Boolean) {
    // Writing value causes every composable that reads this state to recompose with the new
    // expanded flag.
    dropDownExpanded.value = expanded
}

/**
 * Sets whether the flag-inappropriate dialog is shown, through the MutableState the caller passes
 * in.
 */
internal fun setFlagConfirmShown(flagConfirmShown: MutableState<Boolean>, shown: Boolean) {
    flagConfirmShown.value = shown
}

/**
 * Sets whether the block-user dialog is shown, through the MutableState the caller passes in.
 */
internal fun setBlockUserConfirmShown(blockUserConfirmShown: MutableState<Boolean>, shown: Boolean) {
    blockUserConfirmShown.value = shown
}

/**
 * Sets whether the hide dialog is shown, through the MutableState the caller passes in.
 */
internal fun setHideConfirmShown(hideConfirmShown: MutableState<Boolean>, shown: Boolean) {
    hideConfirmShown.value = shown
}
