package com.selmemex.ats.model

import app.util3.HashUtils
import app.util3.Validators
import ats.helper.LRAtsException

/** A phone number, sent only as the SHA-1 hash of the number. */
data class LRPhoneIdentifier(val phoneNumber: String) : LRIdentifierData() {

    val sha1: String? get() = HashUtils.sha1(phoneNumber)

    override fun isValid(): IdentifierValidation = if (Validators().hasPhoneNumber(phoneNumber)) {
        IdentifierValidation(true, null)
    } else {
        IdentifierValidation(false, LRAtsException("Unable to get the envelope for identifier. Phone number is not valid."))
    }
}
