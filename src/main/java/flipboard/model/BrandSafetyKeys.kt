/*
 * Keeps brand-safety domains and per-language keyword sets, and builds one case-insensitive
 * whole-word regex per language on demand, caching it in regexMap.
 */
package flipboard.model

import androidx.collection.ArrayMap
import base.BaseModel
import java.util.regex.Pattern

class BrandSafetyKeys(
    val domains: Set<String> = emptySet(),
    private val keywords: Map<String, Set<String>> = emptyMap()
) : BaseModel() {
    private val regexMap = ArrayMap<String, Pattern>()

    private fun asRegexPattern(collection: Collection<String>): Pattern {
        val pattern = StringBuilder("(?i)")
        collection.joinTo(pattern, separator = "|") {
            // Quoting makes each keyword match literally, e.g. terms a.b and c give
            // (?i)\b\Qa.b\E\b|\bc\b.
            val quoteWord = Pattern.quote(it)
            "\\b$quoteWord\\b"
        }
        return Pattern.compile(pattern.toString())
    }

    /**
     * The lock makes the lookup and insert into the ArrayMap happen as one step per call.
     */
    @Synchronized
    fun getRegexForLanguage(languageCode: String): Pattern {
        // An unknown language gives an empty term set, so its pattern is just (?i), and it is
        // still cached.
        val terms = keywords[languageCode] ?: emptySet()
        return regexMap[languageCode] ?: asRegexPattern(terms).apply {
            regexMap[languageCode] = this
        }

    }
}
