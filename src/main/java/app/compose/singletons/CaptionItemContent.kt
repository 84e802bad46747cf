/*
 * Renders the caption entry as a lazy list item: a top gap, then a full-width row with the
 * poster's avatar, a text field that supports mentions, and a trailing gap. The class is itself
 * the composable item content, so an instance can be handed straight to a list. All inputs come in
 * through the constructor and are read again on each composition. Edits leave through
 * onValueChange, and the value that callback returns is dropped.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import ui.images.UserAvatar
import flipboard.core.R
import app.feed.MentionEditor
import app.mentions.TextFieldWithMentions
import typography.TextStyles.ReadingStyles

internal class CaptionItemContent(
    private val avatarName: String,
    private val avatarUrl: String?,
    private val item: FlipItem,
    private val accountId: String?,
    private val mentionEditor: MentionEditor,
    private val textFieldValue: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> TextFieldValue,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            UserAvatar(
                size = 40.dp,
                userDisplayName = avatarName,
                imageUrl = avatarUrl,
                modifier = Modifier.padding(vertical = 8.dp),
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Picks the placeholder by item subtype, and the first matching branch wins. Any
            // subtype not listed falls through to the account check, where a null accountId also
            // differs from the literal and so gets the external placeholder.
            val hint = stringResource(
                when (item) {
                    is FlipItem.CancelItem -> R.string.flip_compose_caption_placeholder_with_image_text
                    is FlipItem.UrlItem, is FlipItem.DomainItem, is FlipItem.EmptyItem -> R.string.flip_compose_caption_placeholder_link
                    is FlipItem.DrawableItem, is FlipItem.NoneItem -> R.string.flip_compose_caption_placeholder_image
                    else -> if (accountId != "flipboard") {
                        R.string.flip_compose_caption_placeholder_external
                    } else {
                        R.string.flip_compose_caption_placeholder_default
                    }
                },
            )

            // The height follows the field's minimum intrinsic height rather than a fixed size,
            // and the field shows at most 20 lines.
            TextFieldWithMentions(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                mentionEditor = mentionEditor,
                value = textFieldValue,
                onValueChange = remember(onValueChange) { ItemCallbackWrapper { onValueChange(it) } },
                maxLines = 20,
                textStyles = ReadingStyles.getCaptionStyle(),
                hint = hint,
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
    }
}
