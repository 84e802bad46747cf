/*
 * Maps each service id to the logo, color, input hint, footer text and help id the selector screen
 * shows. Its one entry uses the same string as both key and name.
 */
package meldetor

import flipboard.core.R

object ServiceRegistry {
    val services: Map<String, ServiceConfiguration> = mapOf(
        "pixelfed" to ServiceConfiguration(
            name = "pixelfed",
            logoRes = R.drawable.logo_pixelfed,
            colorRes = R.color.pixelfed_yellow,
            hint = "e.g. pixelfed.social",
            description = "If you do not have a Pixelfed account, click <a href=\"https://pixelfed.org/how-to-join\">here</a> to create one.",
            helpshiftId = "service_connect_pixelfed"
        )
    )
}
