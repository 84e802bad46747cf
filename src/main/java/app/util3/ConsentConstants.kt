package app.util3

import java.util.concurrent.TimeUnit

/**
 * Consent constants.
 */
object ConsentConstants {
    /**
     * HTTP statuses
     */
    enum class HttpStatus(val value: Int) {
        OK(200),

        NO_CONTENT(204),

        BAD_REQUEST(400),

        UNAUTHORIZED(401),

        PAYMENT_REQUIRED(402),

        FORBIDDEN(403),

        NOT_FOUND(404)
    }

    // Config keys.
    enum class ConfigKey(val value: String) {

        CONFIG_LAST_MODIFIED_KEY("ConfigLastModified"),

        APP_ID_DATE_CHECKED_KEY("AppIdChecked")
    }

    /**
     * Keys used in shared prefs.
     */
    enum class IabKey(val value: String) {
        /**
         * Key of the USP1 (CCPA) consent string.
         */
        IAB_CCPA_KEY("IABUSPrivacy_String"),

        /**
         * The full TC string contains the Purposes and/or Vendors that the user has consented to.
         */
        IABTCF_TC_STRING_KEY("IABTCF_TCString"),

        /**
         * Vendor consent string.
         */
        IABTCF_VENDOR_CONSENTS_KEY("IABTCF_VendorConsents"),

        /**
         * Purpose consent string.
         */
        IABTCF_PURPOSE_CONSENTS_KEY("IABTCF_PurposeConsents"),

        /**
         * GPP string containing consent data for US privacy sections.
         */
        IABGPP_STRING_KEY("IABGPP_HDR_GppString")
    }

    /**
     * Shared preferences keys of consent strings.
     */
    val consentKeys: List<String> = listOf(
        IabKey.IAB_CCPA_KEY.value,
        IabKey.IABTCF_PURPOSE_CONSENTS_KEY.value,
        IabKey.IABTCF_VENDOR_CONSENTS_KEY.value,
        IabKey.IABGPP_STRING_KEY.value
    )

    /**
     * List with valid characters for CCPA string.
     */
    val ccpaValidChars = charArrayOf('Y', 'N', '-')

    /**
     * 30 minutes in milliseconds.
     */
    val shortDurationMillis = TimeUnit.MINUTES.toMillis(30)

    /**
     * 15 days in milliseconds.
     */
    val longDurationMillis = TimeUnit.DAYS.toMillis(15)
}
