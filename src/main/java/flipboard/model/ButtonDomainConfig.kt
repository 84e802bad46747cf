/*
 * Decides whether a link opens with Button. The source domain must be listed, and the host must
 * not be an excluded subdomain. No excluded query parameter may be present, unless one of its
 * values is listed as an exception for that key.
 */
package flipboard.model

data class ButtonDomainConfig(
    val domains: List<String> = emptyList(),
    private val excludeParams: List<String> = emptyList(),
    private val excludeSubdomains: List<String> = emptyList(),
    private val excludeParamsExceptions: Map<String, List<String>> = emptyMap(),
    val pubRefParam: String? = null,
    val pubRefMapping: Map<String, String> = emptyMap(),
    val requireDisclaimer: Boolean = false
) {
    companion object {
        const val PUB_REF_FALLBACK_KEY = "*"
    }

    fun shouldOpenWithButton(
        sourceDomain: String,
        hostName: String,
        queryParameters: Map<String, Collection<String>> = emptyMap()
    ): Boolean {
        var excludeParametersPresent = false
        if (queryParameters.isNotEmpty()) {
            outerLoop@ for ((key, value) in queryParameters) {
                val exceptParams = excludeParamsExceptions[key]
                // E.g. excludeParams [ref] with exceptions {ref: [x]}: ref=x passes, ref=y marks
                // the link excluded.
                when {
                    !excludeParams.contains(key) -> continue@outerLoop
                    exceptParams != null && value.any { param ->
                        exceptParams.contains(param)
                    } -> continue@outerLoop
                    else -> {
                        excludeParametersPresent = true
                        // One excluded parameter decides the result, so the scan stops.
                        break@outerLoop
                    }
                }
            }
        }

        return domains.contains(sourceDomain) && !excludeSubdomains.contains(hostName) && !excludeParametersPresent
    }
}
