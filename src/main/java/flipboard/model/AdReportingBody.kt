package flipboard.model

import base.BaseModel

/** What a user's report of an ad sends about the ad. */
data class AdReportingBody(
    val title: String?,
    val excerpt: String?,
    val advertiserName: String?,
    val mediationAdapterClassName: String?,
    val imageUrl: String?,
    val clickValue: String?,
    val impressionValue: String?,
    val flintId: String?,
    val orderId: String?,
    val gamAdUnit: String?,
) : BaseModel() {
    /** The body in the envelope the report endpoint takes. */
    val wrapper: AdReportingBodyFlapWrapper
        get() = AdReportingBodyFlapWrapper(this)
}
