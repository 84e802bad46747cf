// A stand-in for the Sourcepoint consent library's campaign environments (no registry serves the library).
package com.sourcepoint.cmplibrary.data.network.util

enum class CampaignsEnv {
    STAGE,
    PUBLIC,
}
