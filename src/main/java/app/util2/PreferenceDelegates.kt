package app.util2

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PreferenceDelegates {
    fun SharedPreferences.getStringPref(key: String) = getString(key, null)
    fun SharedPreferences.getStringSetPref(key: String) = getStringSet(key, null)
    fun SharedPreferences.booleanPref(key: String, defValue: Boolean) =
        PreferenceProperty(this, key, defValue, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)
    fun SharedPreferences.intPref(key: String, defValue: Int) =
        PreferenceProperty(this, key, defValue, SharedPreferences::getInt, SharedPreferences.Editor::putInt)
    fun SharedPreferences.longPref(key: String, defValue: Long) =
        PreferenceProperty(this, key, defValue, SharedPreferences::getLong, SharedPreferences.Editor::putLong)
    fun SharedPreferences.stringPref(key: String, defValue: String? = null) =
        PreferenceProperty(this, key, defValue, SharedPreferences::getString, SharedPreferences.Editor::putString)
    fun SharedPreferences.stringSetPref(key: String, defValue: Set<String>? = null) =
        PreferenceProperty(this, key, defValue, SharedPreferences::getStringSet, SharedPreferences.Editor::putStringSet)

    class PreferenceProperty<T>(
        private val sharedPreferences: SharedPreferences,
        private val key: String,
        private val defValue: T,
        private val get: SharedPreferences.(name: String, default: T) -> T,
        private val put: SharedPreferences.Editor.(name: String, value: T) -> SharedPreferences.Editor
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = sharedPreferences.get(key, defValue)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            val editor = sharedPreferences.edit()
            if (value == null) editor.remove(key)
            else editor.put(key, value)
            editor.apply()
        }
    }
}
