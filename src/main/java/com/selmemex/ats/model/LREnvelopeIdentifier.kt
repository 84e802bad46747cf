/*
 * Envelope identifier that fails validation, with an explanatory exception, when the envelope is
 * blank.
 */
package com.selmemex.ats.model

import ats.helper.LRAtsException

class LREnvelopeIdentifier(val envelope: String) : LRIdentifierData() {

    /**
     * Whitespace-only envelopes count as empty once trimmed.
     */
    override fun isValid(): IdentifierValidation = if (
        envelope.trim().isEmpty()
    ) IdentifierValidation(
        false,
        LRAtsException("Unable to get the envelope for identifier. Identifier is not valid.")
    ) else IdentifierValidation(true, null)
}
