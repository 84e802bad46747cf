package storage

import android.content.Context
import android.content.SharedPreferences

/** Opens the app's named preference files. */
object SharedPreferencesFactory {
    /** The preference files the app keeps; the constant's name is the file's name. */
    @Suppress("EnumEntryName")
    enum class Name { flipboard_settings, user_settings, flipboard_settings_no_backup, widget_state }

    @JvmStatic
    fun sharedPreferences(context: Context, name: Name): SharedPreferences =
        context.getSharedPreferences(name.name, Context.MODE_PRIVATE)
}
