package flipboard.model

import base.BaseModel

/** An open-measurement verification script an ad asks to run. */
data class VendorVerification(
    val id: String?,
    val url: String?,
    val vendorKey: String?,
    val verificationParameters: String?
) : BaseModel()
