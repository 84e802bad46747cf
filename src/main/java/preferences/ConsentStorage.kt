/*
 * Gives typed reads of consent values that another component writes into [preferences], and reads
 * and writes of a few of the SDK's own values in [encryptedPreferences]. Every read of
 * [preferences] goes through getString, getInt or getIntList. Each looks the key up in the map
 * returned by SharedPreferences.all, so a value is found whatever type it was stored as and is
 * converted afterwards. The six US getters each build their data object from one such read per
 * field, so a missing key yields a null field, not a missing object. Either store may be null:
 * reads then return null and writes do nothing.
 */
package preferences

import android.content.SharedPreferences
import app.util3.ConsentConstants
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsVaData

/**
 * Reads the IAB consent strings the consent tool keeps in the app's default preferences (TCF,
 * US Privacy, GPP and its US sections), and keeps the ATS SDK's own values (configuration dates)
 * in [encryptedPreferences].
 */
class ConsentStorage(
    private val preferences: SharedPreferences?,
    private val encryptedPreferences: SharedPreferences?
) {
    /**
     * Read afresh on every access, with nothing cached. A non-string value, such as a stored Int
     * 1, comes back as its text "1".
     */
    val ccpaString: String?
        get() = getString(ConsentConstants.IabKey.IAB_CCPA_KEY.value)

    val vendorConsentString: String?
        get() = getString(ConsentConstants.IabKey.IABTCF_VENDOR_CONSENTS_KEY.value)

    val purposeConsentString: String?
        get() = getString(ConsentConstants.IabKey.IABTCF_PURPOSE_CONSENTS_KEY.value)

    /**
     * Null both when the key is absent and when [preferences] is null, so callers cannot tell the
     * two cases apart.
     */
    val tcString: String?
        get() = getString(ConsentConstants.IabKey.IABTCF_TC_STRING_KEY.value)

    val gppString: String?
        get() = getString(ConsentConstants.IabKey.IABGPP_STRING_KEY.value)

    /** When the configuration (app id) was last checked, as epoch milliseconds in a string. */
    var lastUpdated: String?
        get() = encryptedPreferences?.getString(ConsentConstants.ConfigKey.APP_ID_DATE_CHECKED_KEY.value, null)
        set(value) {
            // apply() updates the in-memory value at once and writes to disk in the background.
            // Passing null removes the key, as Editor.putString documents.
            encryptedPreferences?.edit()?.putString(ConsentConstants.ConfigKey.APP_ID_DATE_CHECKED_KEY.value, value)?.apply()
        }

    /** The Last-Modified header of the stored configuration. */
    fun getLastModified(): String? =
        encryptedPreferences?.getString(ConsentConstants.ConfigKey.CONFIG_LAST_MODIFIED_KEY.value, null)

    /**
     * Follows the same storage rules as [lastUpdated]: null removes the stored header, and nothing
     * happens when [encryptedPreferences] is null.
     */
    fun setLastModified(value: String?) {
        encryptedPreferences?.edit()?.putString(ConsentConstants.ConfigKey.CONFIG_LAST_MODIFIED_KEY.value, value)?.apply()
    }

    /** Removes one of the SDK's own values. */
    fun removeKey(key: String) {
        // Acts on [encryptedPreferences] only, while [containsKey] looks in [preferences], so the
        // two methods do not refer to the same store.
        encryptedPreferences?.edit()?.remove(key)?.apply()
    }

    /** Whether the consent tool has written [key]. */
    fun containsKey(key: String): Boolean = preferences?.contains(key) == true

    /**
     * Passes twelve fields by position, so their order must match the UsCaData constructor. The
     * two sensitive-data fields are lists and the rest are single numbers; each is null when its
     * key is absent or unreadable.
     */
    fun getUsCaData(): UsCaData = UsCaData(
        getInt(UsCaData.IabKeys.IABGPP_USCA_VERSION_KEY.keyName),
        getInt(UsCaData.IabKeys.IABGPP_USCA_SALE_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsCaData.IabKeys.IABGPP_USCA_SHARING_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsCaData.IabKeys.IABGPP_USCA_SENSITIVE_DATA_LIMITED_USE_NOTICE_KEY.keyName),
        getInt(UsCaData.IabKeys.IABGPP_USCA_SALE_OPT_OUT_KEY.keyName),
        getInt(UsCaData.IabKeys.IABGPP_USCA_SHARING_OPT_OUT_KEY.keyName),
        getIntList(UsCaData.IabKeys.IABGPP_USCA_SENSITIVE_DATA_PROCESSING_KEY.keyName),
        getIntList(UsCaData.IabKeys.IABGPP_USCA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName),
        getInt(UsCaData.IabKeys.IABGPP_USCA_PERSONAL_DATA_CONSENTS_KEY.keyName),
        getInt(UsCaData.IabKeys.IABGPP_USCA_MSPA_COVERED_TRANSACTION_KEY.keyName),
        getInt(UsCaData.IabKeys.IABGPP_USCA_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName),
        getInt(UsCaData.IabKeys.IABGPP_USCA_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName)
    )

    /**
     * Passes eleven fields. Unlike the California section, the known-child field here is a single
     * number read with getInt.
     */
    fun getUsVaData(): UsVaData = UsVaData(
        getInt(UsVaData.IabKeys.IABGPP_USVA_VERSION_KEY.keyName),
        getInt(UsVaData.IabKeys.IABGPP_USVA_SHARING_NOTICE_KEY.keyName),
        getInt(UsVaData.IabKeys.IABGPP_USVA_SALE_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsVaData.IabKeys.IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsVaData.IabKeys.IABGPP_USVA_SALE_OPT_OUT_KEY.keyName),
        getInt(UsVaData.IabKeys.IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName),
        getIntList(UsVaData.IabKeys.IABGPP_USVA_SENSITIVE_DATA_PROCESSING_KEY.keyName),
        getInt(UsVaData.IabKeys.IABGPP_USVA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName),
        getInt(UsVaData.IabKeys.IABGPP_USVA_MSPA_COVERED_TRANSACTION_KEY.keyName),
        getInt(UsVaData.IabKeys.IABGPP_USVA_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName),
        getInt(UsVaData.IabKeys.IABGPP_USVA_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName)
    )

    /**
     * Has the same shape and argument order as the Virginia section, using the Colorado keys.
     */
    fun getUsCoData(): UsCoData = UsCoData(
        getInt(UsCoData.IabKeys.IABGPP_USCO_VERSION_KEY.keyName),
        getInt(UsCoData.IabKeys.IABGPP_USCO_SHARING_NOTICE_KEY.keyName),
        getInt(UsCoData.IabKeys.IABGPP_USCO_SALE_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsCoData.IabKeys.IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsCoData.IabKeys.IABGPP_USCO_SALE_OPT_OUT_KEY.keyName),
        getInt(UsCoData.IabKeys.IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName),
        getIntList(UsCoData.IabKeys.IABGPP_USCO_SENSITIVE_DATA_PROCESSING_KEY.keyName),
        getInt(UsCoData.IabKeys.IABGPP_USCO_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName),
        getInt(UsCoData.IabKeys.IABGPP_USCO_MSPA_COVERED_TRANSACTION_KEY.keyName),
        getInt(UsCoData.IabKeys.IABGPP_USCO_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName),
        getInt(UsCoData.IabKeys.IABGPP_USCO_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName)
    )

    /**
     * Passes twelve fields: the Virginia layout plus a sensitive-data-processing opt-out notice
     * after the targeted-advertising notice.
     */
    fun getUsUtData(): UsUtData = UsUtData(
        getInt(UsUtData.IabKeys.IABGPP_USUT_VERSION_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_SHARING_NOTICE_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_SALE_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_SALE_OPT_OUT_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName),
        getIntList(UsUtData.IabKeys.IABGPP_USUT_SENSITIVE_DATA_PROCESSING_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_MSPA_COVERED_TRANSACTION_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName),
        getInt(UsUtData.IabKeys.IABGPP_USUT_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName)
    )

    /**
     * Passes eleven fields; as in the California section, the known-child consents are read as a
     * list.
     */
    fun getUsCtData(): UsCtData = UsCtData(
        getInt(UsCtData.IabKeys.IABGPP_USCT_VERSION_KEY.keyName),
        getInt(UsCtData.IabKeys.IABGPP_USCT_SHARING_NOTICE_KEY.keyName),
        getInt(UsCtData.IabKeys.IABGPP_USCT_SALE_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsCtData.IabKeys.IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsCtData.IabKeys.IABGPP_USCT_SALE_OPT_OUT_KEY.keyName),
        getInt(UsCtData.IabKeys.IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName),
        getIntList(UsCtData.IabKeys.IABGPP_USCT_SENSITIVE_DATA_PROCESSING_KEY.keyName),
        getIntList(UsCtData.IabKeys.IABGPP_USCT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName),
        getInt(UsCtData.IabKeys.IABGPP_USCT_MSPA_COVERED_TRANSACTION_KEY.keyName),
        getInt(UsCtData.IabKeys.IABGPP_USCT_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName),
        getInt(UsCtData.IabKeys.IABGPP_USCT_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName)
    )

    /**
     * Passes sixteen fields, the most of any section: the notices and opt-outs of the state
     * sections plus personal-data consents, in constructor order.
     */
    fun getUsNationalData(): UsNationalData = UsNationalData(
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_VERSION_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_SHARING_NOTICE_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_SALE_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_SHARING_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_SENSITIVE_DATA_LIMIT_USE_NOTICE_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_SALE_OPT_OUT_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_SHARING_OPT_OUT_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName),
        getIntList(UsNationalData.IabKeys.IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_KEY.keyName),
        getIntList(UsNationalData.IabKeys.IABGPP_USNAT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_PERSONAL_DATA_CONSENTS_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_MSPA_COVERED_TRANSACTION_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName),
        getInt(UsNationalData.IabKeys.IABGPP_USNAT_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName)
    )

    /**
     * Reads through the map from SharedPreferences.all, not getString, so a value stored as Int,
     * Boolean or Set is returned as its toString instead of throwing ClassCastException. The
     * helpers below convert values in their own ways. getInt truncates numbers (Float 2.9 becomes
     * 2) and trims text (" 1 " becomes 1). getIntList splits text on any run of non-digits, so
     * "[0, 1, 0]" becomes [0, 1, 0], "" becomes an empty list and a minus sign is dropped as a
     * separator.
     */
    private fun getString(key: String): String? = preferences?.all?.get(key)?.toString()

    /** A GPP field: stored as a number, or as a number in text. */
    private fun getInt(key: String): Int? = when (val value = preferences?.all?.get(key)) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    /** A GPP list field: stored as text such as "0,1,0" or "[0, 1, 0]". */
    private fun getIntList(key: String): List<Int>? = when (val value = preferences?.all?.get(key)) {
        is String -> value.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.map { it.toInt() }
        is Number -> listOf(value.toInt())
        is Set<*> -> value.mapNotNull { it?.toString()?.toIntOrNull() }
        else -> null
    }
}
