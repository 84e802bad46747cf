package com.selmemex.ats.model

/**
 * How the app sets up the ATS SDK: its placement (configuration) id, the api key needed for the
 * deal bloom filters, test mode (mocked envelopes and filters) and logging to files.
 */
data class LRAtsConfiguration(
    val configurationId: String,
    val apiKey: String? = null,
    val isTestMode: Boolean = false,
    val logToFileEnabled: Boolean = false
)
