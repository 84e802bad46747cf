/*
 * Enumerates the consent view tabs, each paired with its string key.
 */
package consent

enum class ConsentTab(val key: String) {
    DEFAULT(""),
    PURPOSES("purposes"),
    VENDORS("vendors"),
    FEATURES("features");
}
