/*
 * Feature switches read at run time. The upsell comes before a custom board for every user who has
 * not bought the upgrade; this build has no billing, so nothing ever records a purchase and the
 * upsell stays in force.
 */
package config

import flipboard.service.FlipboardManager

object FeatureFlags {
    /** Preference set once the user has bought the upgrade that unlocks custom boards. */
    const val PREF_UPGRADE_PURCHASED = "upsell_upgrade_purchased"

    /** The flags as one object, for callers that read `FeatureFlags.current`. */
    @JvmStatic
    val current: FeatureFlags
        get() = this

    /** Feed streams are read with Gson's streaming reader (otherwise with the app's own JSON reader). */
    val useGsonJsonReader: Boolean
        get() = FlipboardManager.instance.preferences.getBoolean("pref_key_use_gson_json_reader", true)

    @JvmStatic
    fun shouldShowUpsell(): Boolean =
        !FlipboardManager.instance.preferences.getBoolean(PREF_UPGRADE_PURCHASED, false)
}
