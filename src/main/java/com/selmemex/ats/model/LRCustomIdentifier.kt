package com.selmemex.ats.model

import ats.helper.LRAtsException

/** An identifier of the app's own (already hashed or opaque), sent as it is. */
data class LRCustomIdentifier(val customId: String) : LRIdentifierData() {

    override fun isValid(): IdentifierValidation = if (customId.isBlank()) {
        IdentifierValidation(false, LRAtsException("Unable to get the envelope for identifier. Custom id is empty."))
    } else {
        IdentifierValidation(true, null)
    }
}
