package app.util3

import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.GppSupportedState
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsVaData
import preferences.ConsentStorage

/**
 * Class detecting whether user gave consent based on consent request.
 *
 * @constructor
 *
 * @param ccpaString - Possible CCPA string at the time when consent was requested.
 * @param purposeConsentString - TCF purpose consent string at the time when consent was requested.
 * @param vendorConsentString - TCF vendor consent string at the time when consent was requested.
 * @param gppString - GPP US privacy string at the time when consent was requested.
 * @param sharedPreferencesStorage - Shared preferences data persistence.
 */
internal class ConsentChecker(
    private var ccpaString: String?,
    private var purposeConsentString: String?,
    private var vendorConsentString: String?,
    private var gppString: String?,
    private val sharedPreferencesStorage: ConsentStorage?,
) {
    /**
     * Method checking if all consent keys are present in shared preferences.
     *
     * @param sectionKeys List of keys to check for.
     *
     * @return Returns true if all keys are present in shared prefs.
     *         Returns false if at least one key is missing from shared prefs.
     */
    private fun hasAllConsentKeys(sectionKeys: List<String>) =
        sectionKeys.all { sharedPreferencesStorage?.containsKey(it) ?: true }

    /**
     * Method comparing CCPA strings at consent request and consent check time and evaluate result.
     *
     * @param newCCPAString - Possibly new CCPA string at consent check time.
     *
     * @return Returns true if result of consent changed from true to false or false to true.
     *         Returns false if result of consent stayed the same.
     */
    fun ccpaChanged(newCCPAString: String?) = checkUsp1Consent(ccpaString).also {
        ccpaString = newCCPAString
    } != checkUsp1Consent(newCCPAString)

    /**
     * Method comparing vendor and purpose consent strings at consent request
     * and consent check time and evaluate result.
     *
     * @param newVendorString - Possibly new vendor consent string at consent check time.
     * @param newPurposeString - Possibly new purpose consent string at consent check time.
     *
     * @return Returns true if result of consent changed from true to false or false to true.
     *         Returns false if result of consent stayed the same.
     */
    fun vendorPurposeChanged(newVendorString: String?, newPurposeString: String?) =
        checkVendorPurposeConsent(vendorConsentString, purposeConsentString).also {
            vendorConsentString = newVendorString
            purposeConsentString = newPurposeString
        } != checkVendorPurposeConsent(newVendorString, newPurposeString)

    /**
     * Method comparing GPP string at consent request and consent check time.
     *
     * @param newGPPString - Possibly new GPP string at consent check time.
     *
     * @return Returns true if GPP string was changed.
     *         Returns false if GPP string was not changed.
     */
    fun gppChanged(newGPPString: String?) = gppString.equals(newGPPString).also {
        gppString = newGPPString
    }.not()

    /**
     * Method evaluating USP1 consent string.
     *
     * The string should be 4 characters long, start with a digit and contain only
     * 'Y', 'N' or '-' after it. Consent is present when the 3rd character is 'N'.
     *
     * @param ccpaString - CCPA string at consent check time.
     *
     * @return Returns true if user has consent.
     *         Returns false user has not given consent or the existing consent is invalid.
     */
    internal fun checkUsp1Consent(ccpaString: String?) = logDebug("Checking USP1 consent...").let {
        when {
            ccpaString.isNullOrEmpty() || ccpaString.length != 4 -> {
                logWarning("CCPA string in SharedPrefs is not 4 characters long, it is invalid.")
                false
            }

            else -> {
                Character.isDigit(ccpaString[0]).not()
                    .or(ccpaString.substring(1).toCharArray().filter {
                        ConsentConstants.ccpaValidChars.contains(it)
                    }.size != ConsentConstants.ccpaValidChars.size)
                    .let { invalidChars: Boolean ->
                        when {
                            invalidChars -> {
                                logWarning("CCPA string contains invalid characters. Only valid " +
                                    "characters are 'Y', 'N' and '-'. Passed string: $ccpaString")
                                false
                            }

                            else -> ccpaString[2] == 'N'
                        }
                    }
            }
        }
    }

    /**
     * Method evaluating purpose and vendor TCF consent strings.
     *
     * @param vendorConsent - Vendor consent string.
     * @param purposeConsent - Purpose consent string.
     *
     * @return Returns true if consent is present.
     *         Returns false if consent is not present or is invalid.
     */
    internal fun checkVendorPurposeConsent(
        vendorConsent: String?,
        purposeConsent: String?,
    ) = when {
        vendorConsent.isNullOrEmpty() || purposeConsent.isNullOrEmpty() -> {
            logWarning("Consent fast check string, requested by IAB standard is missing, consent is not present.")

            false
        }

        // Vendor at index 96 and the first 10 purposes have to be consented.
        vendorConsent.getOrNull(96) == '1' && purposeConsent.take(10).takeIf {
            it.length == 10
        }?.all {
            it == '1'
        } == true -> true

        else -> {
            logWarning("Consent is not given by user.")

            false
        }
    }

    /**
     * Method evaluating GPP consent provided by user depending on US state
     *
     * @param geolocation - Geolocation data holder with the user's region.
     *
     * @return Returns true if user has consent.
     *         Returns false if user has not given consent or the existing consent is invalid.
     *         Returns null if no GPP consent fields are present.
     */
    internal fun getGppConsent(geolocation: Geolocation?): Boolean? {
        val region = geolocation?.region

        when {
            region == GppSupportedState.CALIFORNIA.isoCode && hasAllConsentKeys(
                UsCaData.IabKeys.values().map { it.keyName }
            ) -> {
                logDebug("Checking Gpp California...")

                return sharedPreferencesStorage?.getUsCaData()?.hasConsent()
            }

            region == GppSupportedState.VIRGINIA.isoCode && hasAllConsentKeys(
                UsVaData.IabKeys.values().map { it.keyName }
            ) -> {
                logDebug("Checking Gpp Virginia...")

                return sharedPreferencesStorage?.getUsVaData()?.hasConsent()
            }

            region == GppSupportedState.COLORADO.isoCode && hasAllConsentKeys(
                UsCoData.IabKeys.values().map { it.keyName }
            ) -> {
                logDebug("Checking Gpp Colorado...")

                return sharedPreferencesStorage?.getUsCoData()?.hasConsent()
            }

            region == GppSupportedState.UTAH.isoCode && hasAllConsentKeys(
                UsUtData.IabKeys.values().map { it.keyName }
            ) -> {
                logDebug("Checking Gpp Utah...")

                return sharedPreferencesStorage?.getUsUtData()?.hasConsent()
            }

            region == GppSupportedState.CONNECTICUT.isoCode && hasAllConsentKeys(
                UsCtData.IabKeys.values().map { it.keyName }
            ) -> {
                logDebug("Checking Gpp Connecticut...")

                return sharedPreferencesStorage?.getUsCtData()?.hasConsent()
            }

            hasAllConsentKeys(UsNationalData.IabKeys.values().map { it.keyName }) -> {
                logDebug("Checking Gpp US National...")

                return sharedPreferencesStorage?.getUsNationalData()?.hasConsent()
            }

            else -> {
                logDebug("No Gpp consent fields found.")

                return null
            }
        }
    }
}
