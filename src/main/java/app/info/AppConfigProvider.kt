/*
 * Read-only contract for app version, build flags and device identity, implemented by AppConfig
 * and read by DisplayRepository and WebViewUserAgentProvider.
 */
package app.info

interface AppConfigProvider {

    fun getVersionCode(): Int

    fun getDeviceModel(): String

    fun getAppIdentifier(): String

    fun isFlipster(): Boolean

    fun getSdkInt(): Int

    fun isDebug(): Boolean

    fun getVersionTag(): String

    fun getDeviceManufacturer(): String

    fun getVersionName(): String

}
