package textformat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/** A topic name as a hashtag ("#name"), its "#" in a lighter shade of [color]. */
fun formatTopicTitle(topicName: String, color: Color): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = color.copy(alpha = color.alpha * 0.6f))) {
        append("#")
    }
    withStyle(SpanStyle(color = color)) {
        append(topicName.removePrefix("#"))
    }
}
