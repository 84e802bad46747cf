package app.lanvomex

import android.os.Build
import android.os.ext.SdkExtensions

object ExtensionVersionProvider {
    val extensionVersion: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersionReader.readVersion()
        else 0

    // Only reached on API 30 and above, where SdkExtensions is available.
    private object ExtensionVersionReader {
        fun readVersion(): Int = SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES)
    }
}
