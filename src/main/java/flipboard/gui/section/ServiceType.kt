/*
 * Classifies items into the modes that choose the bar's first and trailing buttons; fromServiceId
 * maps service id strings by exact match.
 */
package flipboard.gui.section

enum class ServiceType {
    FLIPBOARD,
    EXTERNAL,
    MASTODON;

    companion object {
        /**
         * Unlisted ids fall back to FLIPBOARD.
         */
        fun fromServiceId(serviceId: String): ServiceType {
            return when (serviceId) {
                "activity" -> MASTODON
                "pixelfed" -> EXTERNAL
                "bluesky" -> EXTERNAL
                "mastodon" -> MASTODON
                else -> FLIPBOARD // Default
            }
        }
    }
}
