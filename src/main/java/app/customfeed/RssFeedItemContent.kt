/*
 * Draws one RSS feed row as a composable lambda: a feed icon on the rss_orange background beside
 * one or two text lines. Besides the shared MutableState, it also takes the toggle callback and
 * wires it to the icon's click. Text colours come from passing the state to rssSelected, and the
 * icon click passes that same value to the callback.
 */
package app.customfeed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ui.images.IconAvatar
import typography.TextStyles

/**
 * title goes only to the avatar, never to the text. firstLine is always shown, and secondLine adds
 * a second line only when it is non-null.
 */
internal class RssFeedItemContent(
    private val title: String,
    private val onToggle: (Boolean) -> Unit,
    private val state: MutableState<Boolean>,
    private val firstLine: String,
    private val secondLine: String?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // remember keyed on onToggle reuses one click lambda across recompositions while the
            // callback stays the same, so IconAvatar is not handed a new instance each time.
            IconAvatar(
                24.dp,
                title,
                iconRes = flipboard.core.R.drawable.ic_rss_feed,
                iconTint = Color.Unspecified,
                backgroundColor = colorResource(flipboard.core.R.color.rss_orange),
                borderColor = Color.Unspecified,
                // Tapping the icon reports the current selection without changing it.
                onClick = remember(onToggle) { { onToggle(rssSelected(state)) } },
            )
            Column(modifier = Modifier.padding(start = 8.dp, end = 16.dp)) {
                // When rssSelected is true, Color.Unspecified defers to the text style; otherwise
                // the first line uses text_primary and the second uses text_secondary.
                Text(
                    firstLine,
                    color = if (rssSelected(state)) Color.Unspecified else colorResource(com.flipboard.ui.core.R.color.text_primary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyles.ListStyles.listBulletStyle,
                )
                if (secondLine != null) {
                    Text(
                        secondLine,
                        color = if (rssSelected(state)) Color.Unspecified else colorResource(com.flipboard.ui.core.R.color.text_secondary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyles.ReadingStyles.titleLargeStyle,
                    )
                }
            }
        }
    }
}
