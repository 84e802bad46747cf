/*
 * Provides Compose UI for likes. LikesCountDisplay turns a like count into a singular or plural
 * label and shows it through ItemCountsText. LikesItem draws one row for a person who liked the
 * item, with an avatar, display name and username. Tapping that row passes the author's section
 * link, if one is found, to the caller's onLinkSelected callback.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.feed.findAuthorSectionLink
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import theme.CommentWidgetTheme
import ui.images.UserAvatarWithBadge
import com.flipboard.ui.core.R as UiR

@Composable
fun LikesCountDisplay(
    likeCount: Int
) {
    // Reduces the count to 1 or 2 only to choose a string. A count of 1 stays 1, while 0, 5 or a
    // negative count all become 2 and select the plural format.
    val numUsers = likeCount.takeIf { it == 1 } ?: 2
    val numUsersText = when (numUsers) {
        // No format arguments are passed, so only the chosen resource's own text is shown.
        1 -> stringResource(R.string.liked_this_inline_n_person_format, *arrayOf())
        else -> stringResource(R.string.liked_this_inline_n_people_format, *arrayOf())
    }

    ItemCountsText(numUsersText)
}

@Composable
fun LikesItem(
    commentary: Commentary,
    authorImageUrl: String?,
    onLinkSelected: (ValidSectionLink) -> Unit
) {
    // This is null when the commentary has no section links or no author link is found among them.
    // In that case, tapping the row does nothing.
    val authorSectionLink = commentary.sectionLinks?.findAuthorSectionLink()

    Row(
        modifier = Modifier
            .clickable {
                authorSectionLink?.let(onLinkSelected)
            }
            .background(colorResource(UiR.color.surface_primary))
            .fillMaxWidth()
    ) {

        // The main avatar uses the first candidate URL of the commentary's author image, and the
        // badge uses the authorImageUrl parameter. A missing display name becomes an empty string.
        UserAvatarWithBadge(
            size = 48.dp,
            userDisplayName = commentary.authorDisplayName ?: "",
            imageUrl = commentary.authorImage?.firstCandidateUrl,
            modifier = Modifier.padding(16.dp),
            badgeUrl = authorImageUrl,
            backgroundColor = colorResource(UiR.color.border_stroke),
            borderSize = 0.75.dp
        )

        // The name column has no horizontal padding of its own and is centred vertically against
        // the 48dp avatar with its 16dp padding.
        Column(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .align(Alignment.CenterVertically),
        ) {
            Text(
                text = commentary.authorDisplayName ?: "",
                color = colorResource(UiR.color.text_primary),
                style = CommentWidgetTheme.Title.listTitleStyle
            )

            Text(
                text = "@${commentary.authorUsername}",
                color = colorResource(UiR.color.text_secondary),
                style = CommentWidgetTheme.Body.bodyStyle
            )
        }
    }

}
