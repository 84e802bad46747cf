package com.selmemex.ats.model

/** The US states that have a GPP section of their own, by the region code geolocation reports. */
enum class GppSupportedState(val isoCode: String) {
    CALIFORNIA("CA"),
    VIRGINIA("VA"),
    COLORADO("CO"),
    UTAH("UT"),
    CONNECTICUT("CT")
}
