package vn

import android.content.SharedPreferences
import android.util.Log

/**
 * A named tag for the app's debug logs ("flogs"). Debug logging is on when the debug setting
 * pref_key_flogging_enabled is (FlogSettingsFragment switches it; the start-up attaches the settings).
 */
class LogTag(name: String) {
    val tag: String = "$TAG_PREFIX$name"

    companion object {
        private const val TAG_PREFIX = "app:"
        private const val PREF_KEY = "pref_key_flogging_enabled"

        @Volatile
        private var floggingEnabled = false

        @JvmStatic
        fun attach(prefs: SharedPreferences) {
            floggingEnabled = prefs.getBoolean(PREF_KEY, false)
        }

        @JvmStatic
        fun setFloggingEnabled(enabled: Boolean) {
            floggingEnabled = enabled
        }

        @JvmStatic
        fun isDebugEnabled(): Boolean = floggingEnabled

        @JvmStatic
        fun isLoggable(): Boolean = floggingEnabled

        /** Logs [message] when debug logging is on. */
        inline fun log(message: () -> String) {
            if (isDebugEnabled()) Log.d("app:validation", message())
        }

        /** Returns [value]; when it is null, logs why (debug logging on). */
        inline fun <T> logIfNull(value: T?, message: () -> String): T? {
            if (value == null) log(message)
            return value
        }

        inline fun <T> validate(value: T?, message: () -> String): T? = logIfNull(value, message)
    }
}
