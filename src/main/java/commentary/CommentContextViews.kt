/*
 * Draws the headers above a comment thread: a count line, the item or status post the comments are
 * about, and the flip that brought it, with tappable mentions and the reply and overflow buttons.
 * Each piece is stateless and shows a part only when its data is present. Captions are parsed into
 * a MentionEditor once per item or attribution, so mentions in the text can be tapped and handed
 * to the caller's callback. Colors come from the core color resources and text styles from
 * TextStyles.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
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
import coil.compose.AsyncImage
import com.flipboard.ui.core.R
import typography.TextStyles
import ui.images.UserAvatarWithBadge

/** The line above the comments that says how many there are. */
@Composable
fun CommentCountText(text: String) {
    ItemCountsText(text)
}

/** The item the comments are about: its image, title and attribution. */
@Composable
fun ContextItemHeader(contextItem: CommentContextItem) {
    // A full-width row on the primary surface with 16dp padding, where the image and the text
    // column are centred vertically against each other.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.surface_primary))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null or empty URL drops both the image and its spacer, so the text starts at the left
        // padding.
        if (!contextItem.imageUrl.isNullOrEmpty()) {
            // A 56dp square, cropped to fill and clipped to 8dp corners; the title doubles as the
            // image's content description.
            AsyncImage(
                model = contextItem.imageUrl,
                contentDescription = contextItem.title,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the text column all the width left beside the image, so long titles
        // ellipsize instead of widening the row.
        Column(Modifier.weight(1f)) {
            // The title takes up to three lines and the attribution one line; each is skipped when
            // null, so an item with neither shows only its image.
            contextItem.title?.let { title ->
                Text(
                    text = title,
                    color = colorResource(R.color.text_primary),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyles.ReadingStyles.bodyBoldStyle,
                )
            }
            contextItem.attribution?.let { attribution ->
                Text(
                    text = attribution,
                    color = colorResource(R.color.text_tertiary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyles.ReadingStyles.subtitleStyle,
                )
            }
        }
    }
}

/** A status post the comments are about: its attribution, text (with mentions) and image. */
@Composable
fun ContextStatusHeader(
    contextItem: CommentContextItem,
    allowReplies: Boolean,
    onMentionSelected: (Mention) -> Unit,
) {
    // Keyed on the item, so the caption is parsed into mentions once and parsed again only when a
    // different item arrives; a null caption becomes an empty string and shows no text.
    val mentionEditor = remember(contextItem) {
        with(MentionEditor) { contextItem.captionText.orEmpty().fromText(contextItem.sectionLinks) }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.surface_primary))
            .padding(16.dp),
    ) {
        // Here the attribution sits above the text, in the same bold style the item header uses
        // for its title.
        contextItem.attribution?.let { attribution ->
            Text(
                text = attribution,
                color = colorResource(R.color.text_primary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyles.ReadingStyles.bodyBoldStyle,
            )
        }
        // Skipped when the caption is empty, so no 8dp gap is left for missing text.
        if (mentionEditor.text.isNotEmpty()) {
            textWithMentions(
                modifier = Modifier.padding(top = 8.dp),
                mentionsString = mentionEditor,
                // Mentions lead somewhere whether or not the post can be answered
                onMentionSelected = onMentionSelected,
            )
        }
        // Unlike in the item header, the image spans the full width and keeps its proportions
        // (FillWidth) below the text.
        if (!contextItem.imageUrl.isNullOrEmpty()) {
            AsyncImage(
                model = contextItem.imageUrl,
                contentDescription = contextItem.title,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}

/**
 * Who flipped the item and into which magazine, with the flip's caption (mentions tappable), and the
 * reply and overflow buttons.
 */
@Composable
fun FlipAttributionWithCaption(
    attribution: FlipAttribution,
    serviceBadgeUrl: String?,
    badgeIconRes: Int?,
    allowReplies: Boolean,
    allowCommenting: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
) {
    // Parsed the same way as in the status header, but keyed on the attribution.
    val mentionEditor = remember(attribution) {
        with(MentionEditor) { attribution.captionText.orEmpty().fromText(attribution.sectionLinks) }
    }
    // A null author name becomes an empty string and is still passed to both the avatar and the
    // name text.
    val authorName = attribution.authorDisplayName.orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.surface_primary))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge painter is built only when badgeIconRes is non-null; otherwise null is
            // passed. Tapping the avatar and tapping the name both call onClickAuthor.
            UserAvatarWithBadge(
                size = 32.dp,
                userDisplayName = authorName,
                imageUrl = attribution.authorAvatarUrl,
                badgeUrl = serviceBadgeUrl,
                badgePainter = badgeIconRes?.let { painterResource(id = it) },
                badgeIconBackgroundColor = colorResource(id = flipboard.core.R.color.white),
                backgroundColor = colorResource(id = R.color.border_stroke),
                borderSize = 0.75.dp,
                onClick = onClickAuthor,
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = authorName,
                    modifier = Modifier.clickable(onClick = onClickAuthor),
                    color = colorResource(R.color.text_primary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyles.ListStyles.listBulletStyle,
                )
                // The magazine line appears only when the flip names a target magazine; the title
                // fills the flipped_into_format string, and tapping the line calls
                // onClickMagazine.
                attribution.targetMagazineTitle?.let { magazineTitle ->
                    Text(
                        text = stringResource(flipboard.core.R.string.flipped_into_format, magazineTitle),
                        modifier = Modifier.clickable(onClick = onClickMagazine),
                        color = colorResource(R.color.text_secondary),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyles.ReadingStyles.titleStyle,
                    )
                }
                // A missing date leaves no line; otherwise the date is shown as getRelativeTime
                // formats it.
                attribution.dateCreated?.let { dateCreated ->
                    Text(
                        text = dateCreated.getRelativeTime(LocalContext.current, false),
                        color = colorResource(R.color.text_tertiary),
                        maxLines = 1,
                        style = TextStyles.ReadingStyles.titleStyle,
                    )
                }
            }
            // The reply button needs both flags, so a caller passing allowReplies true with
            // allowCommenting false gets neither the button nor its spacer.
            if (allowReplies && allowCommenting) {
                ReplyButton(Modifier.size(32.dp), colorResource(R.color.icon_primary), onReplySelect)
                Spacer(Modifier.width(8.dp))
            }
            // The overflow button is always drawn, even when overflowOptions is empty.
            MoreActionsOverflowButton(Modifier.size(32.dp), colorResource(R.color.icon_primary), null, overflowOptions)
        }
        // The caption comes below the author row and is left out when empty.
        if (mentionEditor.text.isNotEmpty()) {
            textWithMentions(
                modifier = Modifier.padding(top = 8.dp),
                mentionsString = mentionEditor,
                onMentionSelected = onMentionSelected,
            )
        }
    }
}
