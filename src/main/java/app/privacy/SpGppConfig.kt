/*
 * Holds three optional privacy settings; every field is null when omitted.
 */
package app.privacy

data class SpGppConfig(
    val coveredTransaction: YesNo? = null,
    val optOutOptionMode: OptOutMode? = null,
    val serviceProviderMode: OptOutMode? = null
)
