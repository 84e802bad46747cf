package app.util

object EmailNormalizer {
    private val gmailPattern = Regex("^([^+@]+)\\+*.*(@(?:gmail|google)\\.com)$")

    fun String.normalizeEmail(): String = trim().lowercase().run {
        matchRegex(gmailPattern)?.destructured?.let { gmailMatchResult ->
            val localPart = gmailMatchResult.component1().takeUnless { it.isBlank() }
            val domainPart = gmailMatchResult.component2().takeUnless { it.isBlank() }
            if (localPart != null && domainPart != null) {
                return localPart.replace(".", "") + domainPart
            }
        }
        this
    }
}
