package app.util3

import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.GppSection
import com.selmemex.ats.model.GppSupportedState
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsVaData
import preferences.ConsentStorage

/**
 * Holder of consent type and consent strings.
 *
 * @constructor
 * @param sharedPreferencesStorage: ConsentStorage?
 * @param consentType: Int? = null
 * @param consentValue: String? = null
 * @param usStateId: Int? = null
 * @param gppString: String? = null
 */
internal class ConsentRecord(
    private val sharedPreferencesStorage: ConsentStorage?,
    consentType: Int? = null,
    consentValue: String? = null,
    usStateId: Int? = null,
    gppString: String? = null,
) {
    /**
     * Type of consent user has given.
     */
    var consentType: Int? = consentType
        private set

    /**
     * Consent string matching the consent type.
     */
    var consentValue: String? = consentValue
        private set

    /**
     * US State ID.
     */
    var usStateId: Int? = usStateId
        private set

    /**
     * GPP region consent string.
     */
    var gppString: String? = gppString
        private set

    /**
     * Method returning the section matching user's US State.
     *
     * @param geolocation - Geolocation data holder
     *
     * @return Returns the [GppSection] matching the state or returns the US National section if
     *         possible.
     *         Returns null if no matching section keys are present.
     */
    private fun getGppSectionId(geolocation: Geolocation?): Int? {
        val region = geolocation?.region

        return when {
            region == GppSupportedState.CALIFORNIA.isoCode && hasAllSectionKeys(
                UsCaData.IabKeys.values().map { it.keyName }
            ) -> GppSection.US_CA.id

            region == GppSupportedState.VIRGINIA.isoCode && hasAllSectionKeys(
                UsVaData.IabKeys.values().map { it.keyName }
            ) -> GppSection.US_VA.id

            region == GppSupportedState.COLORADO.isoCode && hasAllSectionKeys(
                UsCoData.IabKeys.values().map { it.keyName }
            ) -> GppSection.US_CO.id

            region == GppSupportedState.UTAH.isoCode && hasAllSectionKeys(
                UsUtData.IabKeys.values().map { it.keyName }
            ) -> GppSection.US_UT.id

            region == GppSupportedState.CONNECTICUT.isoCode && hasAllSectionKeys(
                UsCtData.IabKeys.values().map { it.keyName }
            ) -> GppSection.US_CT.id

            hasAllSectionKeys(
                UsNationalData.IabKeys.values().map { it.keyName }
            ) -> GppSection.US_NAT.id

            else -> null
        }
    }

    /**
     * Method checking if all section keys are present in shared preferences.
     *
     * @param sectionKeys List of keys to check for.
     *
     * @return Returns true if all keys are present in shared prefs.
     *         Returns false if at least one key is missing from shared prefs.
     */
    private fun hasAllSectionKeys(sectionKeys: List<String>) =
        sectionKeys.all { sharedPreferencesStorage?.containsKey(it) ?: true }

    /**
     * Method setting the consent string from shared preferences depending on the rule.
     *
     * @param rule - [LegalRule] entry.
     */
    fun updateConsentValue(rule: LegalRule?) {
        when (rule) {
            LegalRule.GDPR -> {
                consentValue = sharedPreferencesStorage?.tcString.orEmpty()
            }

            LegalRule.NONE -> {
                consentValue = null
            }

            LegalRule.USP1 -> {
                consentValue = sharedPreferencesStorage?.ccpaString.orEmpty()
            }

            LegalRule.GPP -> {
                gppString = sharedPreferencesStorage?.gppString.orEmpty()
            }

            else -> consentValue = null
        }
    }

    /**
     * Method updating consent type or, for GPP, the US state section.
     *
     * @param rule - [LegalRule] entry.
     * @param geolocation - Geolocation data holder.
     */
    fun updateConsentType(rule: LegalRule?, geolocation: Geolocation?) {
        when (rule) {
            LegalRule.GDPR -> {
                consentType = 4
            }

            LegalRule.NONE -> {
                consentType = null
            }

            LegalRule.USP1 -> {
                consentType = 3
            }

            LegalRule.GPP -> usStateId = getGppSectionId(geolocation)

            else -> consentType = null
        }
    }
}
