/*
 * Validation result pairing a validity flag with an optional exception.
 */
package com.selmemex.ats.model

import ats.helper.LRAtsException

data class IdentifierValidation(
    val isValid: Boolean,
    val error: LRAtsException?
)
