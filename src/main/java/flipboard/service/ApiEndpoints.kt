package flipboard.service

/**
 * Where the content API is: the base URL setting (pref_key_flap_base_url_override, see
 * [BaseUrlSettings]), which every API client reads, so one setting points them all at a server.
 */
object ApiEndpoints {
    @JvmStatic
    fun getBaseUrl(): String = BaseUrlSettings.baseUrl
}
