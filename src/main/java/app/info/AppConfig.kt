/*
 * Holds build and device facts fixed at construction and serves them through AppConfigProvider.
 * The only derived value, the version tag, is computed once in the init block, so every getter
 * returns a value that never changes.
 */
package app.info

internal class AppConfig(
    private val appIdentifier: String,
    private val appVersionName: String,
    private val appVersionCode: Int,
    private val androidVersion: String,
    private val androidSdkInt: Int,
    private val deviceManufacturer: String,
    private val deviceModel: String,
    private val isDebug: Boolean,
    private val isFlipster: Boolean,
    private val isOmDemoBuild: Boolean,
) : AppConfigProvider {

    private val versionTag: String
    private val osVersion: String
    private val deviceId: String

    init {
        // The version name is cut at its first space, or kept whole if it has none. "-internal" is
        // added only for a non-debug isFlipster build, then a dot, the code, and "d" for debug.
        // E.g. "5.2 beta" with code 310 gives "5.2-internal.310" for non-debug isFlipster, or
        // "5.2.310d" for debug.
        val value = buildString {
            append(appVersionName.substringBefore(' '))
            if (isFlipster && !isDebug) {
                append("-internal")
            }
            append('.')
            append(appVersionCode)
            if (isDebug) {
                append('d')
            }
        }
        versionTag = value
        osVersion = "$androidVersion/$androidSdkInt"
        deviceId = "$deviceManufacturer-$deviceModel"
    }

    override fun getVersionCode() = appVersionCode

    override fun getDeviceModel() = deviceModel

    override fun getAppIdentifier() = appIdentifier

    override fun isFlipster() = isFlipster

    override fun getSdkInt() = androidSdkInt

    override fun isDebug() = isDebug

    override fun getVersionTag() = versionTag

    override fun getDeviceManufacturer() = deviceManufacturer

    override fun getVersionName() = appVersionName

    fun getAndroidVersion() = androidVersion

}
