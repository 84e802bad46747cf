package app.mentions

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import app.feed.Mention
import app.feed.MentionEditor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Transforms the mentions string into a list of segments
 */
fun MentionEditor.toSegments(): List<AnnotatedString.Range<String>> {
    val text = this.text
    val mentionsMap = mentionsByIndex.toMap()
    return when {
        // No completed mentions, but a mention is being typed
        mentionsMap.isEmpty() && isTypingMention() -> {
            val (partialSegments, endIndex) = segmentPartialMention(this, 0)
            // Add remaining text if any
            if (endIndex < text.length) {
                partialSegments + AnnotatedString.Range(text.substring(endIndex), endIndex, text.length, "text")
            } else {
                partialSegments
            }
        }
        mentionsMap.isNotEmpty() -> buildSegments(mentionsMap, this)
        else -> listOf(AnnotatedString.Range(text, 0, text.length, "text"))
    }
}

/**
 * Handles partial mentions
 */
private fun segmentPartialMention(mentionsString: MentionEditor, currentIndex: Int): Pair<List<AnnotatedString.Range<String>>, Int> {
    val segments = mutableListOf<AnnotatedString.Range<String>>()
    val mentionStart = mentionsString.mentionStart
    val partialEnd = mentionsString.mentionStart + mentionsString.query.length

    // Add text before mention if needed
    if (mentionStart > currentIndex) {
        val beforeText = mentionsString.text.substring(currentIndex, mentionStart)
        segments.add(AnnotatedString.Range(beforeText, currentIndex, mentionStart, "text"))
    }

    // Add partial mention
    val partialText = mentionsString.query
    segments.add(AnnotatedString.Range(partialText, mentionStart, partialEnd, "partial_mention"))

    return Pair(segments.toList(), partialEnd)
}

/**
 * Creates segments from normal state with valid mentions
 */
private fun buildSegments(mentionSequence: Map<Int, Mention>, mentionsString: MentionEditor): List<AnnotatedString.Range<String>> {
    val segments = mutableListOf<AnnotatedString.Range<String>>()
    val text = mentionsString.text
    var lastEnd = 0

    // Process completed mentions in order of their position
    mentionSequence.keys.sorted().forEach { startIndex ->
        val mention = mentionSequence[startIndex]

        // Handle partial mention before this completed mention if applicable
        if (mentionsString.isTypingMention() && startIndex > mentionsString.mentionStart && mentionsString.mentionStart >= lastEnd) {
            val (partialSegments, partialEnd) = segmentPartialMention(mentionsString, lastEnd)
            segments.addAll(partialSegments)
            lastEnd = partialEnd
        }

        // Add unstyled text before this mention
        if (startIndex > lastEnd) {
            val beforeText = text.substring(lastEnd, startIndex)
            segments.add(AnnotatedString.Range(beforeText, lastEnd, startIndex, "text"))
        }

        // Add this mention
        val content = mention?.atUsername ?: ""
        val endIndex = startIndex + content.length
        segments.add(AnnotatedString.Range(content, startIndex, endIndex, "mention"))
        lastEnd = endIndex
    }

    // If we're actively typing a mention AND it hasn't already been converted to a completed mention
    val typingStart = mentionsString.mentionStart
    if (mentionsString.isTypingMention() && typingStart >= lastEnd) {
        val (typingSegments, typingEnd) = segmentPartialMention(mentionsString, lastEnd)
        segments.addAll(typingSegments)
        lastEnd = typingEnd
    }

    // Add remaining regular text if any
    if (lastEnd < text.length) {
        segments.add(AnnotatedString.Range(text.substring(lastEnd), lastEnd, text.length, "text"))
    }

    return segments.toList()
}

/**
 * Applies the mention styles to the segments and builds an AnnotatedString
 */
fun List<AnnotatedString.Range<String>>.applyStyles(
    textStyle: TextStyle,
    textColor: Color,
    mentionColor: Color,
    partialMentionColor: Color? = null
): AnnotatedString {
    val baseStyle = textStyle.copy(color = textColor).toSpanStyle()
    val mentionStyle = textStyle.copy(
        color = mentionColor,
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.None
    ).toSpanStyle()
    val partialStyle = if (partialMentionColor != null)
        baseStyle.copy(color = partialMentionColor)
    else baseStyle

    return AnnotatedString.Builder().apply {
        forEach { segment ->
            when (segment.tag) {
                "mention" -> {

                    pushStringAnnotation("mention", segment.item)

                    // Apply the style
                    withStyle(mentionStyle) {
                        append(segment.item)
                    }
                    pop()
                }
                "partial_mention" -> {
                    pushStringAnnotation("partial_mention", segment.item)
                    withStyle(partialStyle) {
                        append(segment.item)
                    }
                    pop()
                }
                else -> withStyle(baseStyle) { append(segment.item) }
            }
        }
    }.toAnnotatedString()
}

/**
 * Helper method to respond to clicks
 */
fun handleMentionClick(
    annotatedString: AnnotatedString,
    offset: Int,
    mentions: List<Mention>,
    onMentionSelected: (Mention) -> Unit
): Boolean {
    val annotation = annotatedString.getStringAnnotations(offset, offset).firstOrNull()

    if (annotation?.tag == "mention") {
        // Find the mention that matches this annotation
        mentions.find { it.atUsername == annotation.item }?.let { mention ->
            onMentionSelected(mention)
            return true
        }
    }
    return false
}
