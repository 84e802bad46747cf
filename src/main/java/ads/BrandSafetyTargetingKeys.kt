/*
 * Holds the sets of tags, keywords, adjacent topics and content URLs used for brand-safety
 * targeting, the first content URL with a nullable flag about it, and shared regexes for
 * normalising text.
 */
package ads

/** Brand safety targeting keys. */
data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,

    val firstContentUrl: String?,

    val isFirstUrlClean: Boolean?
) {
    companion object {
        val whitespaceRegex = Regex("\\s+")

        // Regex to match strings that start or end with things that are not word characters
        // Also strips possessive endings like "'s" or "\u2019s".
        val nonWordEdgesRegex = Regex("^[^\\w]+|[^\\w]+\$|['\u2019]+s\$")

    }

}
