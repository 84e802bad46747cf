/*
 * Measures the full screen once at construction and derives a diagonal in inches and a phone or
 * tablet mode. It combines these with stored preferences and AppConfigProvider device fields. The
 * diagonal and measured mode stay fixed, while the mode override and layout toggle are reread from
 * preferences on every call.
 */
package app.info

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import androidx.core.content.getSystemService
import java.util.Locale

/**
 * Detects device properties
 */
internal class DisplayRepository(
    appContext: Context,
    private val appConfigProvider: AppConfigProvider,
    private val settingsSharedPrefs: SharedPreferences,
    private val userSettingsSharedPrefs: SharedPreferences
) : DisplayInfo {

    private lateinit var appModeInternal: String
    private val screenDiagonal: String

    init {
        // Without a window manager both sizes stay 0, giving the diagonal "0.0" and the phone
        // mode.
        val windowManager: WindowManager? = appContext.getSystemService<WindowManager>()
        var screenWidthPx = 0
        var screenHeightPx = 0
        if (windowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = windowManager.maximumWindowMetrics.bounds
                screenWidthPx = bounds.width()
                screenHeightPx = bounds.height()
            } else {
                val point = Point()
                @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealSize(point)
                screenWidthPx = point.x
                screenHeightPx = point.y
            }
        }
        val displayMetrics = appContext.resources.displayMetrics
        // Pixels over dots per inch gives inches per axis. E.g. 1080x2400 at 400 dpi gives
        // hypot(2.7, 6.0) = 6.58, shown as "6.6"; Locale.ROOT keeps the decimal point a dot.
        screenDiagonal = "%.1f".format(
            Locale.ROOT,
            Math.hypot(
                (screenWidthPx / displayMetrics.xdpi).toDouble(),
                (screenHeightPx / displayMetrics.ydpi).toDouble()
            ).toFloat()
        )
        computeAppMode(screenWidthPx, screenHeightPx, displayMetrics.density)
    }

    private fun computeAppMode(screenWidthPx: Int, screenHeightPx: Int, density: Float) {
        // The shorter side in density-independent pixels decides the mode: under 500 is "aphone".
        // E.g. 1080 px at density 2.625 is about 411, so "aphone".
        val includeConnectivityConfig = Math.min(screenWidthPx, screenHeightPx) / density < 500.0f
        appModeInternal = if (includeConnectivityConfig) {
            "aphone"
        } else {
            "apad"
        }
    }

    override fun getScreenSize() = screenDiagonal

    override fun getFlippingMode(): String {
        val isUsingNGLLayout = userSettingsSharedPrefs.getBoolean("pref_key_ngl_toggle", false)
        return if (isUsingNGLLayout) {
            "ngl"
        } else {
            "flipping"
        }
    }

    override fun getRepositoryKey(): String {
        val versionMode = getAppMode()
        // Joins mode, manufacturer, model and SDK level with dashes, e.g. "apad-Maker-Model-33",
        // using the overridden mode if one is set.
        return versionMode + '-' + appConfigProvider.getDeviceManufacturer() + '-' + appConfigProvider.getDeviceModel() + '-' + appConfigProvider.getSdkInt()
    }

    fun getAppModeOverride(): String? {
        return settingsSharedPrefs.getString("pref_app_mode_override", null)
    }

    fun getAppMode(): String {
        // Only the exact strings "Phone" and "Tablet" override the measured mode; null or any
        // other value falls back to it.
        return when (getAppModeOverride()) {
            "Phone" -> "aphone"
            "Tablet" -> "apad"
            else -> appModeInternal
        }
    }

    companion object

}
