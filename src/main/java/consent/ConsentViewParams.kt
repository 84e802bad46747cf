/*
 * Holds the nullable inputs for opening a consent view; the tab defaults to PURPOSES.
 */
package consent

class ConsentViewParams(
    val pmTab: ConsentTab? = ConsentTab.PURPOSES,
    val consentLanguage: String?,
    val uuid: String?,
    val siteId: String?,
    val messageId: String?
)
