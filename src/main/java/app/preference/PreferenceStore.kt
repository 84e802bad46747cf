package app.preference

/** Settings the app keeps as whole numbers, by key. */
interface PreferenceStore {
    fun setInt(pref: Preference2, value: Int)

    fun getInt(pref: Preference2, default: Int): Int
}

/** The keys of [PreferenceStore] settings; the constant's name is the stored key. */
@Suppress("EnumEntryName")
enum class Preference2 {
    create_flip_magazine_sort_type
}
