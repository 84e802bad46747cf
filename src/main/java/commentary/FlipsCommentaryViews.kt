/*
 * Compose views for the flips commentary: a singular or plural flips label, and one row per flip
 * that shows the target magazine's image, title and author byline. Taps are passed to the caller
 * as section links. Tapping the row opens the magazine, and tapping the byline opens the author.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.feed.findAuthorSectionLink
import app.feed.findMagazineSectionLink

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

import typography.TextStyles

@Composable
fun FlipsCountDisplay(
    itemCount: Int,
) {
    // Chooses the plural string for every count but one, so 0 and 5 take the multiple form and
    // only 1 takes the single form; no format arguments are supplied.
    val flipsFormatString = stringResource(
        if (itemCount != 1) {
            flipboard.core.R.string.reflips_multiple_inline_format
        } else {
            flipboard.core.R.string.reflip_single_inline_format
        },
        *emptyArray<Any>()
    )

    ItemCountsText(flipsFormatString)
}

@Composable
fun FlipsItem(commentary: Commentary, onLinkSelected: (ValidSectionLink) -> Unit) {
    // Both links are looked up in the flip's own section links; when that list is null, both stay
    // null.
    val authorSectionLink = commentary.sectionLinks?.let { links ->
        findAuthorSectionLink(links)
    }

    val magazineSectionLink = commentary.sectionLinks?.let { links ->
        findMagazineSectionLink(links)
    }

    Row(
        modifier = Modifier
            .clickable {
                // When no magazine link was found, a tap on the row does nothing.
                magazineSectionLink?.let {
                    onLinkSelected(it)
                }
            }
            .background(colorResource(com.flipboard.ui.core.R.color.surface_primary))
            .fillMaxWidth(),
    ) {
        // Show no magazine image if we can't find one
        val imageUrl = magazineSectionLink?.image?.firstCandidateUrl
        // Without a magazine image, a plain 48dp spacer takes the image's place, so the title
        // column still starts after a gap.
        if (imageUrl == null) {
            Spacer(modifier = Modifier.size(48.dp))
        } else {
            // Padding comes before clip and size, so the 48dp image is cropped and rounded inside
            // a 16dp margin.
            AsyncImage(
                model = ImageRequest
                    .Builder(context = LocalContext.current)
                    .data(imageUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .padding(16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .size(48.dp),
                contentScale = ContentScale.Crop
            )
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .align(Alignment.CenterVertically),
        ) {
            // A missing magazine link or title renders as an empty line rather than hiding the
            // text.
            Text(
                text = magazineSectionLink?.title ?: "",
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.ListStyles.listTitleStyle,
            )

            // This inner clickable takes taps on the byline, so they go to the author link and not
            // to the row's magazine handler; with no author link, such a tap does nothing.
            Box(
                modifier = Modifier
                    .clickable {
                        authorSectionLink?.let { link ->
                            // Use the section link from the flip item
                            onLinkSelected(link)
                        }

                    }
                    .fillMaxWidth()
            ) {
                // Fills the byline format with the author's name, or with an empty string when the
                // name is null.
                Text(
                    text = stringResource(
                        flipboard.core.R.string.toc_magazine_byline_lowercase,
                        commentary.authorDisplayName ?: "",
                    ),
                    color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
                    style = TextStyles.ReadingStyles.bodyBoldStyle
                )
            }
        }
    }
}
