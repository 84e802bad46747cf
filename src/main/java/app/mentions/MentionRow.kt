/*
 * Draws one mention suggestion in Compose: an avatar, then the display name over the @username,
 * each cut to one line with an ellipsis, with the whole row tappable and handing back its mention.
 * The second overload renders the first from packed arguments.
 */
package app.mentions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.compose.renderComposable
import app.feed.Mention
import com.flipboard.ui.core.R as UiR
import typography.TextStyles
import ui.images.UserAvatar

/** One suggestion of the mention list: avatar, name and @username; a tap picks it. */
@Composable
fun MentionRow(
    modifier: Modifier = Modifier,
    mention: Mention,
    onClick: (Mention) -> Unit,
    backgroundColor: Color = Color.Unspecified,
) {
    // Color.Unspecified stands for no colour given, and then the theme's primary surface colour is
    // used; padding comes after clickable, so the padded area is part of the tap target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (backgroundColor == Color.Unspecified) colorResource(UiR.color.surface_primary) else backgroundColor)
            .clickable { onClick(mention) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(40.dp, mention.userDisplayName, mention.userAvatarUrl)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column the width left after the 40 dp avatar and the 12 dp
        // spacer, so long names are cut with an ellipsis instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            Text(
                text = mention.userDisplayName,
                color = colorResource(UiR.color.text_primary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyles.ListStyles.listTitleStyle,
            )
            Text(
                text = mention.atUsername,
                color = colorResource(UiR.color.text_secondary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyles.ReadingStyles.subtitleStyle,
            )
        }
    }
}

/**
 * [MentionRow] in its compiled form (the background colour as its packed value, the composer and
 * the changed/default masks), for callers that hold the composer themselves.
 */
fun MentionRow(
    modifier: Modifier,
    mention: Mention,
    onClick: (Mention) -> Unit,
    backgroundColor: Long,
    composer: Composer,
    changed: Int,
    defaults: Int,
) = composer.renderComposable {
    // Bit 8 of defaults set means no colour was passed, so Color.Unspecified is used; otherwise
    // the packed Long is rebuilt as a Color from its unsigned value.
    MentionRow(modifier, mention, onClick, if (defaults and 8 != 0) Color.Unspecified else Color(backgroundColor.toULong()))
}
