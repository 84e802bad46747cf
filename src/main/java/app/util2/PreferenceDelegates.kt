/*
 * Builds SharedPreferences-backed property delegates for boolean, int, long, string and string-set
 * values, used as `var x by prefs.intPref("key", 0)`. Each builder passes the matching
 * SharedPreferences getter and Editor putter as function references to the generic
 * PreferenceProperty. Reads go straight to the preferences on every access; writes go through an
 * editor. The plain functions and pref overloads forward to the same builders for callers that do
 * not use extension syntax.
 */
package app.util2

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PreferenceDelegates {
    /**
     * These two are direct reads rather than delegates. They return null when the key is absent.
     */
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

    fun SharedPreferences.stringPreference(key: String, defValue: String? = null) = stringPref(key, defValue)
    fun SharedPreferences.stringSetPreference(key: String, defValue: Set<String>? = null) = stringSetPref(key, defValue)

    // ---- the same as plain calls: PreferenceDelegates.name(prefs, key, ..) ----------------------

    /** This object, for callers that write `PreferenceDelegates.instance.x(..)`. */
    val instance: PreferenceDelegates get() = this

    @JvmName("getStringOf") fun getString(prefs: SharedPreferences, key: String): String? = prefs.getStringPref(key)
    @JvmName("getStringPrefOf") fun getStringPref(prefs: SharedPreferences, key: String): String? = prefs.getStringPref(key)
    @JvmName("getStringSetOf") fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSetPref(key)
    @JvmName("booleanPrefOf") fun booleanPref(prefs: SharedPreferences, key: String, defValue: Boolean) = prefs.booleanPref(key, defValue)
    @JvmName("intPrefOf") fun intPref(prefs: SharedPreferences, key: String, defValue: Int) = prefs.intPref(key, defValue)
    @JvmName("longPrefOf") fun longPref(prefs: SharedPreferences, key: String, defValue: Long) = prefs.longPref(key, defValue)
    @JvmName("stringPrefOf") fun stringPref(prefs: SharedPreferences, key: String, defValue: String? = null) = prefs.stringPref(key, defValue)
    @JvmName("stringSetPrefOf") fun stringSetPref(prefs: SharedPreferences, key: String, defValue: Set<String>? = null) = prefs.stringSetPref(key, defValue)
    @JvmName("stringPreferenceOf") fun stringPreference(prefs: SharedPreferences, key: String, defValue: String? = null) = prefs.stringPref(key, defValue)
    /**
     * The overload is chosen by the type of defValue: pref(prefs, "k", 5L) gives a long delegate,
     * 5 an int delegate, and true a boolean one.
     */
    fun pref(prefs: SharedPreferences, key: String, defValue: Long) = prefs.longPref(key, defValue)
    fun pref(prefs: SharedPreferences, key: String, defValue: Int) = prefs.intPref(key, defValue)
    fun pref(prefs: SharedPreferences, key: String, defValue: Boolean) = prefs.booleanPref(key, defValue)

    /**
     * Holds no cached value, so changes made elsewhere to the same preferences file show on the
     * next read. get and put must match the stored type. Reading a key that holds another type
     * makes SharedPreferences throw ClassCastException.
     */
    class PreferenceProperty<T>(
        private val sharedPreferences: SharedPreferences,
        private val key: String,
        private val defValue: T,
        private val get: SharedPreferences.(name: String, default: T) -> T,
        private val put: SharedPreferences.Editor.(name: String, value: T) -> SharedPreferences.Editor
    ) : ReadWriteProperty<Any?, T> {
        // Returns defValue whenever the key is absent.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = sharedPreferences.get(key, defValue)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            val editor = sharedPreferences.edit()
            // Assigning null removes the key rather than storing null, so the next read returns
            // defValue. For example, with stringPref("k", "x"), setting null then reading gives
            // "x". Non-null types such as Int never take this branch.
            if (value == null) editor.remove(key)
            else editor.put(key, value)
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a read right after the assignment already sees the new value.
            editor.apply()
        }
    }
}
