/*
 * Holds a fixed set of three type strings for membership checks.
 */
package app.ads2

object SupportedTypes {
    val types = setOf(
            "activity",
            "pixelfed",
            "mastodon"
    )
}
