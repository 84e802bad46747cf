/*
 * Displays read-only text in which mentions from a MentionEditor are styled and tappable, sending
 * each tap either to the selected mention or to a general click handler. The styled text is
 * rebuilt on every composition, and one offset handler checks a tap against the mention list
 * before falling back to onClick. The enabled flag and the line limit then pick the renderer: a
 * collapsible view with more and less labels, or plain clickable text that honours overflow and
 * the layout callback. The TextWithMentions object exposes the same view under other parameter
 * names and turns a no-argument click into one that ignores the offset.
 */
package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import flipboard.core.R as CoreR
import com.flipboard.ui.core.R as UiR
import typography.ExpandableText
import typography.TextStyles
import app.feed.Mention
import app.feed.MentionEditor

/**
 * overflow and onTextLayout reach only the clickable branch, while expanded and onExpand reach
 * only the expandable one.
 */
@Composable
fun textWithMentions(
        modifier: Modifier = Modifier,
        mentionsString: MentionEditor,
        onMentionSelected: (Mention) -> Unit,
        style: TextStyle = TextStyles.ReadingStyles.bodyStyle,
        color: Color = colorResource(UiR.color.text_primary),
        spacing: Dp? = null,
        maxLines: Int = Int.MAX_VALUE,
        overflow: TextOverflow = TextOverflow.Ellipsis,
        lineHeight: TextUnit = TextUnit.Unspecified,
        enabled: Boolean = false,
        expanded: Boolean = false,
        onClick: ((Int) -> Unit)? = null,
        onExpand: (() -> Unit)? = null,
        onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {

        // The same colour is passed twice to applyStyles, where the text field passes distinct
        // colours in those positions.
        val annotatedSegments = mentionsString.toSegments().applyStyles(style, color, color)

        // Taps outside a mention are passed on with their character offset.
        val onQuotedTextClickWithOffset: (Int) -> Unit = { offset ->
                val handled = handleMentionClick(annotatedSegments, offset, mentionsString.mentions.toList(), onMentionSelected)

                if (!handled) {
                        // handleMentionClick returns whether it handled the offset; only an
                        // unhandled offset reaches onClick, and a null onClick drops it.
                        onClick?.invoke(offset)
                }
        }

        // Neither inner text composable receives the caller's modifier; it applies only to this
        // column.
        Column(modifier = modifier) {
                // Both conditions pick the collapsible view: enabled with maxLines 3 gives
                // ExpandableText, while enabled with the default Int.MAX_VALUE, or disabled with
                // maxLines 3, gives ClickableText.
                if (enabled && maxLines != Int.MAX_VALUE) {
                        // Folding the colour into a copy of the style makes it override any colour
                        // the base style carries.
                        val expandableStyle = style.copy(color = color)
                        // The toggle labels come from string resources, so they follow the device
                        // locale.
                        val expand = stringResource(CoreR.string.more_button)
                        val collapse = stringResource(CoreR.string.less_button)
                        // The handler is wrapped in a remembered lambda keyed on it, so the
                        // wrapper is rebuilt whenever the handler instance changes.
                        val onQuotedTextClick: (Int) -> Unit =
                                remember(onQuotedTextClickWithOffset) {
                                        { offset: Int -> onQuotedTextClickWithOffset(offset) }
                                }
                        // Expansion state comes from the caller through expanded and onExpand;
                        // this composable holds no state of its own.
                        ExpandableText(
                                annotatedString = annotatedSegments,
                                modifier = Modifier,
                                style = expandableStyle,
                                color = color,
                                maxLines = maxLines,
                                lineHeight = lineHeight,
                                showMoreText = expand,
                                showLessText = collapse,
                                expanded = expanded,
                                onTextLayout = onQuotedTextClick,
                                onClick = onExpand
                        )
                } else {
                        // Same colour folding as the collapsible branch, so both renderers draw
                        // the text in the given colour.
                        val clickableStyle = style.copy(color = color)
                        // onTextLayout may be null; the wrapper calls it only when it is present,
                        // so ClickableText always gets a non-null callback.
                        val onTextLayoutCallback: (TextLayoutResult) -> Unit =
                                remember(onTextLayout) {
                                        { textLayoutResult: TextLayoutResult -> onTextLayout?.invoke(textLayoutResult) }
                                }
                        // Keyed the same way as the collapsible branch's wrapper, rebuilt whenever
                        // the offset handler instance changes.
                        val onClickCallback: (Int) -> Unit =
                                remember(onQuotedTextClickWithOffset) {
                                        { offset: Int -> onQuotedTextClickWithOffset(offset) }
                                }
                        // ClickableText reports the character offset under each tap, which the
                        // handler above resolves against the mentions.
                        ClickableText(
                                text = annotatedSegments,
                                style = clickableStyle,
                                overflow = overflow,
                                maxLines = maxLines,
                                onTextLayout = onTextLayoutCallback,
                                onClick = onClickCallback
                        )
                }
        }
}

/** The mention text under the name some screens call it by. */
object TextWithMentions {
        /**
         * expandable maps to enabled, so the collapsible view also needs a finite maxLines such as
         * 2; onClick is adapted so a tap at any offset outside a mention, say 12, just calls the
         * given click.
         */
        @Composable
        fun textWithMentions(
                modifier: Modifier = Modifier,
                mentionEditor: MentionEditor,
                onMentionClick: (Mention) -> Unit,
                style: TextStyle = TextStyles.ReadingStyles.bodyStyle,
                color: Color = colorResource(UiR.color.text_primary),
                maxLines: Int = Int.MAX_VALUE,
                expandable: Boolean = false,
                onClick: (() -> Unit)? = null,
        ) = app.mentions.textWithMentions(
                modifier = modifier,
                mentionsString = mentionEditor,
                onMentionSelected = onMentionClick,
                style = style,
                color = color,
                maxLines = maxLines,
                enabled = expandable,
                onClick = onClick?.let { click -> { _: Int -> click() } },
        )
}
