package app.conversions

import android.content.Context
import android.content.pm.PackageManager
import app.conversions.DeviceType

fun Context.getDeviceType(): DeviceType {
    return when {
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> DeviceType.OTT
        else -> DeviceType.MOBILE
        }
}

/** The kind of device the consent messages are requested for (TV or phone/tablet). */
enum class DeviceType { OTT, MOBILE }
