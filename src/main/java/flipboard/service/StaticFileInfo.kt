/*
 * Lists each static file with its server filename, optional bundled asset path and extra request
 * parameters; only the content guide sends one ("tv" = 1).
 */
package flipboard.service

enum class StaticFileInfo(val filename: String, val bundledAssetPath: String?, val extraParams: Map<String, Any>) {
    CONTENT_GUIDE("contentGuide.json", null, mapOf("tv" to 1)),
    CONFIG("config.json", null, emptyMap()),
    SERVICES("services.json", null, emptyMap())
}
