/*
 * Compose views for comment threads: a count label, a single comment row, and a banner shown while
 * replying to someone. CommentaryItem holds no like or visibility state; the caller supplies
 * liked, showLike and showReply and receives every tap through a callback. The comment body is
 * rendered by textWithMentions from a MentionEditor built out of the commentary and remembered per
 * commentary. Replies are drawn indented behind a thin vertical bar, so nesting is shown by layout
 * alone.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.feed.Mention
import app.feed.MentionEditor
import app.mentions.textWithMentions
import app.support.getRelativeTime
import com.flipboard.data.models.Commentary
import com.flipboard.ui.core.R
import typography.ExpandableText
import ui.button.flIconButtonPainter
import ui.images.UserAvatarWithBadge

@Composable
fun CommentCount(count: Int) {
    // The singular format is chosen only when count is exactly 1, so 0 yields the
    // multiple-comments string. The count is also passed as the format argument.
    CommentCountText(
        stringResource(
            id = if (count == 1) flipboard.core.R.string.comment_single_inline_format
            else flipboard.core.R.string.comments_multiple_inline_format,
            count
        )
    )
}

@Composable
fun CommentaryItem(
    commentary: Commentary,
    badge: String?,
    badgeIconRes: Int?,
    showReply: Boolean,
    showLike: Boolean,
    liked: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickLike: () -> Unit,
    onClickAuthor: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
) {
    // Keyed on commentary, so the editor is rebuilt only when a different commentary is passed in.
    // Recompositions caused by other parameters, such as liked flipping, reuse the remembered
    // editor.
    val mentionEditor = remember(commentary) {
        with(MentionEditor) { commentary.fromCommentary() }
    }

    // IntrinsicSize.Min gives the row a bounded height taken from its content. The reply bar's
    // fillMaxHeight needs that bound to stretch alongside the comment column.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
            .background(colorResource(id = R.color.surface_primary))
            .padding(
                horizontal = 16.dp,
                vertical = 8.dp
            )
    ) {

        // Only comments with a parent id get the 2dp bar plus a 16dp gap, which indents replies
        // under their parent.
        if (commentary.hasParentCommentId()) {
            Spacer(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(2.dp)
                    .background(colorResource(id = R.color.surface_primary_reverse))
            )
            Spacer(modifier = Modifier.width(16.dp))
        }

        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null display name becomes an empty string. The same value feeds both the
                // avatar and the name text, so they always agree. The image URL may remain null.
                val authorName = commentary.authorDisplayName.orEmpty()
                val authorImageUrl = commentary.authorImage?.firstCandidateUrl
                // A painter is resolved only when a badge icon resource is given; otherwise null
                // is passed. The badge URL is forwarded separately.
                UserAvatarWithBadge(
                    size = 32.dp,
                    userDisplayName = authorName,
                    imageUrl = authorImageUrl,
                    badgeUrl = badge,
                    badgePainter = badgeIconRes?.let { painterResource(id = it) },
                    badgeIconBackgroundColor = colorResource(id = flipboard.core.R.color.white),
                    backgroundColor = colorResource(id = R.color.border_stroke),
                    borderSize = 0.75.dp,
                    onClick = onClickAuthor
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) lets the name and date column take the leftover width. This pushes
                // the action buttons to the end and gives the ellipsis a bounded width to cut at.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The name is clickable with the same onClickAuthor callback as the avatar.
                    Text(
                        text = authorName,
                        modifier = Modifier.clickable(onClick = onClickAuthor),
                        color = colorResource(id = R.color.text_primary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = typography.TextStyles.ListStyles.listBulletStyle
                    )
                    // A missing dateCreated renders an empty line rather than removing the text.
                    Text(
                        text = commentary.dateCreated?.getRelativeTime(LocalContext.current, false).orEmpty(),
                        color = colorResource(id = R.color.text_tertiary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = typography.TextStyles.ReadingStyles.titleStyle
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))

                // Each optional button brings its own trailing 8dp spacer, so hiding it leaves no
                // extra gap.
                if (showLike) {
                    LikeButton(
                        Modifier.size(32.dp),
                        liked,
                        colorResource(id = R.color.icon_primary),
                        onClickLike
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }

                if (showReply) {
                    ReplyButton(
                        Modifier.size(32.dp),
                        colorResource(id = R.color.icon_primary),
                        onReplySelect
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }

                // The overflow button is rendered for every comment, whatever the showLike and
                // showReply flags are. It gets the commentary and the options list.
                MoreActionsOverflowButton(
                    Modifier.size(32.dp),
                    colorResource(id = R.color.icon_primary),
                    commentary,
                    overflowOptions
                )
            }

            // The mention-aware body sits below the header row, 8dp down, and reports mention taps
            // through onMentionSelected.
            textWithMentions(
                Modifier.padding(top = 8.dp),
                mentionEditor,
                onMentionSelected
            )
        }
    }
}

/**
 * Banner naming the person being replied to, with optional details and an optional clear action.
 */
@Composable
fun ReplyContextBanner(
    replyingToName: String,
    detailsText: String? = null,
    onClearClick: (() -> Unit)? = null
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.surface_tertiary)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clear button appears only when a callback is supplied. Otherwise a 12dp spacer
            // takes its place, so the text lines up with the details' 12dp start padding.
            if (onClearClick != null) {
                flIconButtonPainter(
                    painter = painterResource(id = flipboard.core.R.drawable.ic_clear_round),
                    onClick = { onClearClick() },
                    buttonDiameter = 36.dp,
                    iconSize = 20.dp,
                    tint = colorResource(id = flipboard.core.R.color.gray45)
                )
            } else {
                Spacer(modifier = Modifier.width(12.dp))
            }

            Text(
                text = stringResource(id = flipboard.core.R.string.replying_to_format, replyingToName),
                modifier = Modifier.padding(start = 0.dp, end = 8.dp, top = 8.dp, bottom = 4.dp),
                color = colorResource(id = R.color.text_primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = typography.TextStyles.ReadingStyles.subtitleStyle
            )
        }

        // Details are optional and are shown collapsed to two lines, with localized more and less
        // toggles.
        if (detailsText != null) {
            ExpandableText(
                detailsText,
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 0.dp, bottom = 8.dp),
                style = typography.TextStyles.ReadingStyles.titleStyle,
                color = colorResource(id = R.color.text_primary),
                maxLines = 2,
                showMoreText = stringResource(id = flipboard.core.R.string.more_button),
                showLessText = stringResource(id = flipboard.core.R.string.less_button)
            )
        }
    }
}
