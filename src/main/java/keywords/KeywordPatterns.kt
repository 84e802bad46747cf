package keywords

import java.util.regex.Pattern

/** Patterns to turn a title into brand-safety keywords: split into words, strip punctuation. */
object KeywordPatterns {
    /** Runs of whitespace and word-separating punctuation. */
    val wordSeparator: Pattern = Pattern.compile("[\\s\\p{Punct}&&[^'\\-]]+")

    /** Characters dropped from a word before it is compared (quotes, dashes, symbols). */
    val strippedCharacters: Regex = Regex("[^\\p{L}\\p{N}]")
}
