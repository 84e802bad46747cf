// A stand-in for the Sourcepoint consent library's campaign types (no registry serves the library).
package com.sourcepoint.cmplibrary.exception

enum class CampaignType {
    GDPR,
    CCPA,
}
