package app.util

object EmailNormalizer {
    private val gmailPattern = Regex("^([^+@]+)\\+*.*(@(?:gmail|google)\\.com)$")

    fun String.normalizeEmail(): String = trim().lowercase().run {
        matchRegex(gmailPattern)?.destructured?.let { gmailMatchResult ->
            val part1 = gmailMatchResult.component1().takeUnless { it.isBlank() }
            val part2 = gmailMatchResult.component2().takeUnless { it.isBlank() }
            if (part1 != null && part2 != null) {
                return part1.replace(".", "") + part2
            }
        }
        this
    }
}
