package com.selmemex.ats.model

import kotlinx.serialization.Serializable

/**
 * The placement configuration the ATS service serves for the app's configuration id (also
 * bundled as `ats_on_device_selmemex.json` for test mode): the publisher id, whether the placement
 * is approved, where ATS may run and under which law, and how envelopes and bloom filters are kept.
 */
@Serializable
data class Configuration(
    val pId: String? = null,
    val isPlacementApproved: Boolean? = null,
    val isLoggingEnabled: Boolean? = null,
    val atsEnabledCountries: List<String>? = null,
    val geoTargeting: GeoTargeting? = null,
    val syncConfiguration: SyncConfiguration? = null,
    val envelope: EnvelopeConfiguration? = null
)

/** The countries where GDPR and CCPA apply to the placement. */
@Serializable
data class GeoTargeting(
    val gdpr: GeoTargetingRule? = null,
    val ccpa: GeoTargetingRule? = null
)

/** A law applies in every country, or in the listed ones. */
@Serializable
data class GeoTargetingRule(
    val allCountries: Boolean? = null,
    val countries: List<String>? = null
)

/** When and over which networks the deal bloom filters are synced. */
@Serializable
data class SyncConfiguration(
    val isAutomaticSyncEnabled: Boolean? = null,
    val useMobileNetwork: Boolean? = null,
    val isBackgroundSyncEnabled: Boolean? = null
)

/** How long (ms) a stored envelope is used before it is refreshed, and before it expires. */
@Serializable
data class EnvelopeConfiguration(
    val minimumRefreshTime: Long? = null,
    val expirationTime: Long? = null
)
