/*
 * Renders Compose text that collapses to a line limit with a styled "more" label and expands to
 * full length with a "less" label; it also provides an HTML text view and a dp-to-sp helper.
 * Collapsing takes two passes. First the text is laid out in full under the line limit, and the
 * layout callback records where the last visible line ends. The next composition cuts the text at
 * that point and appends the label. Remembered state holders carry these values between
 * composition, layout and tap handling, and this file reads and writes them through the small
 * accessor functions at its end.
 */
package typography

import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.widget.TextView
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.parseAsHtml
import kotlin.math.max
import kotlin.math.min

/**
 * Wraps the plain string in an AnnotatedString with no spans and forwards every argument unchanged
 * to the overload below.
 */
@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = style.color,

    fontSize: TextUnit =
        style.fontSize,
    maxHeight: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    showMoreText: String,
    ellipsisStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontFamily = TextStyles.sansFamily,
        fontWeight = FontWeight.SemiBold,
        baselineShift = BaselineShift(0.1f)
    ),
    showLessText: String,
    showLessStyle: SpanStyle = ellipsisStyle,
    expanded: Boolean = false,
    onTextLayout: ((Int) -> Unit)? = null,
    onClick: (() -> Unit)? = null

) = ExpandableText(
    annotatedString = AnnotatedString(text),
    modifier = modifier,
    style = style,
    color = color,
    fontSize = fontSize,
    maxHeight = maxHeight,
    maxLines = maxLines,
    lineHeight = lineHeight,
    showMoreText = showMoreText,
    ellipsisStyle = ellipsisStyle,
    showLessText = showLessText,
    showLessStyle = showLessStyle,
    expanded = expanded,
    onTextLayout = onTextLayout,
    onClick = onClick
)


/**
 * Shows annotatedString cut to the line limit with a "more" label when it overflows, or in full
 * with a "less" label once expanded; the expanded argument only asks for one automatic expansion
 * the first time overflow is seen.
 */
@Composable
fun ExpandableText(
    annotatedString: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = style.color,

    fontSize: TextUnit = style.fontSize,

    maxHeight: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,


    showMoreText: String,
    ellipsisStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontFamily = TextStyles.sansFamily,
        fontWeight = FontWeight.SemiBold,
        baselineShift = BaselineShift(0.1f)
    ),
    showLessText: String,
    showLessStyle: SpanStyle = ellipsisStyle,
    expanded: Boolean = false,
    onTextLayout: ((Int) -> Unit)? = null,
    onClick: (() -> Unit)? = null
) {

    val ELLIPSIS = "  ..."
    // For example, a showMoreText of "more" gives "  ...more", nine characters, which is the count
    // later dropped from the cut text.
    val ellipsis = ELLIPSIS + showMoreText
    val whiteSpaceShowLess = "  " + showLessText

    // Holds how many characters of the original are kept before the "more" label; it is 0 until
    // the first collapsed build.
    val truncatedLengthState = remember { mutableStateOf(0) }
    // Makes the expanded argument take effect once, so a later collapse is not undone by the same
    // argument.
    val autoExpandedState = remember { mutableStateOf(false) }
    val expandedState = remember { mutableStateOf(false) }
    // Turns true on the first overflowing layout; this file never sets it back to false.
    val showMoreState = remember { mutableStateOf(false) }
    val textLengthState = remember { mutableStateOf(0) }
    // Seeded from maxLines on the first composition only; after that, only the maxHeight branch
    // below changes it.
    val maxLinesState = remember { mutableStateOf(maxLines) }
    val layoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }

    // Derive the line limit from the available height when one is given
    maxHeight?.takeIf { lineHeight.isSp }?.let { mh ->
        val lineHeightDp = with(LocalDensity.current) { lineHeight.toDp() }
        // For example, maxHeight 100.dp with a 20.sp line height at font scale 1 gives 5 lines;
        // with maxLines 3 the limit becomes 3, and it is never less than 1.
        val lineCount = (mh / lineHeightDp).toInt()
        setLineLimit(maxLinesState, max(min(lineCount, maxLines), 1))
    }


    val modifierWithInternalAdjustments = modifier
        .fillMaxWidth()
        .animateContentSize()
        .pointerInput(onTextLayout) {
            // The pointerInput block is keyed on onTextLayout, so the tap detector restarts when
            // that callback changes; SeekHandler receives the state holders themselves, not their
            // current values.
            detectTapGestures(
                onTap = SeekHandler(layoutResultState, onTextLayout, onClick, truncatedLengthState, expandedState)
            )
        }

    // The callback is rebuilt only when the expanded argument changes, so it sees the current
    // value of that argument.
    val textLayoutReusableCallback = remember(expanded) {
        lambda@{ textLayoutResult: TextLayoutResult ->
            writeLayoutResult(layoutResultState, textLayoutResult)
            // Once expanded, or while the text fits, the layout result is stored and nothing else
            // changes.
            if (readExpanded(expandedState) || !textLayoutResult.hasVisualOverflow) return@lambda
            writeShowMore(showMoreState, true)
            // Because maxLines limits the layout, lineCount counts only visible lines, so this is
            // the offset just past the last shown character.
            val adjustedTextLength = textLayoutResult.getLineEnd(textLayoutResult.lineCount - 1)
            writeTextLength(textLengthState, adjustedTextLength)
            // This block runs only on an overflowing layout, so expanded=true has no effect on
            // text that already fits.
            if (expanded && !readAutoExpanded(autoExpandedState)) {
                writeAutoExpanded(autoExpandedState, true)
                writeExpanded(expandedState, true)
            }
        }
    }

    Text(
        text = buildAnnotatedString {
            if (readShowMore(showMoreState)) {
                if (!readExpanded(expandedState)) {
                    // Collapsed: cut the text so the "more" label fits on the last visible line
                    val strippedText = annotatedString.subSequence(0, readTextLength(textLengthState))
                        .toString()
                        .dropLast(
                            ellipsis.length
                        )// leave room for the "more" label
                        .trimEnd { it.isWhitespace() || it == '.' }

                    // For example, a cut at 120 characters minus the 9-character label leaves 111;
                    // a trailing space or dot then trimmed leaves 110. If the result still
                    // overflows, the callback records a shorter line end and the cut repeats.
                    val strippedTextLength = strippedText.length

                    // Only the collapsed branch writes this, so it keeps its last value while
                    // expanded.
                    writeTruncatedLength(truncatedLengthState, strippedTextLength)

                    // Taking the subsequence of the original keeps its span styles, which
                    // strippedText, a plain String, has lost.
                    append(annotatedString.subSequence(0, strippedTextLength))
                    // add the showMoreText with a style
                    withStyle(ellipsisStyle) {
                        append(ellipsis)
                    }
                } else {
                    // Expanded: display the full text followed by the showLess text
                    append(annotatedString)
                    withStyle(showLessStyle) {
                        append(whiteSpaceShowLess)
                    }
                }
            } else {
                // basic standard display
                append(annotatedString)
            }
        },
        modifier = modifierWithInternalAdjustments,
        fontSize = fontSize,
        maxLines = if (readExpanded(expandedState)) Int.MAX_VALUE else readLineLimit(maxLinesState),
        onTextLayout = textLayoutReusableCallback,
        style = style,
        lineHeight = lineHeight,
        color = color
    )
}


@Composable
fun HtmlText(htmlString: String, gravity: Int = Gravity.START or Gravity.TOP, textColor: Color = Color.Black) {
    // The factory builds the TextView once and sets LinkMovementMethod so links respond to taps;
    // update reapplies the parsed text, gravity and color whenever the arguments change on
    // recomposition.
    AndroidView(factory = { context ->
        val view = TextView(context)
        view.text = htmlString.parseAsHtml()
        view.gravity = gravity
        view.setTextColor(textColor.toArgb())
        view.movementMethod = LinkMovementMethod.getInstance()
        view
    }, update = { view ->
        view.text = htmlString.parseAsHtml()
        view.gravity = gravity
        view.setTextColor(textColor.toArgb())
    })
}


//Helpers
// Converts a dp amount into the equivalent text size for the current density
val Int.textDp: TextUnit
    /**
     * For example, at font scale 1.0, 16.textDp is 16.sp; at font scale 2.0 it is 8.sp, so the
     * text keeps a fixed physical size.
     */
    @Composable get() = with(LocalDensity.current) { this@textDp.dp.toSp() }

/**
 * These accessors only read or assign a state holder's value. Internal ones can be reached from
 * elsewhere in the module, and private ones only from this file.
 */
internal fun readTruncatedLength(state: MutableState<Int>): Int {
    return state.value
}

private fun writeTruncatedLength(state: MutableState<Int>, length: Int) {
    state.value = length
}

internal fun readAutoExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeAutoExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowMore(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeShowMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readTextLength(state: MutableState<Int>): Int {
    return state.value
}

internal fun writeTextLength(state: MutableState<Int>, length: Int) {
    state.value = length
}

private fun readLineLimit(state: MutableState<Int>): Int {
    return state.value
}

private fun setLineLimit(state: MutableState<Int>, limit: Int) {
    state.value = limit
}

internal fun readLayoutResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? {
    return state.value
}

/**
 * Stores null as well as a result; before the first layout the holder is null, so readers must
 * handle that case.
 */
internal fun writeLayoutResult(state: MutableState<TextLayoutResult?>, result: TextLayoutResult?) {
    state.value = result
}
