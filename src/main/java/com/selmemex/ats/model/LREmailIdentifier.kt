package com.selmemex.ats.model

import app.util3.HashUtils
import app.util3.Validators
import ats.helper.LRAtsException

/** An e-mail address, sent only as its SHA-1, SHA-256 and MD5 hashes (of the lower-cased address). */
data class LREmailIdentifier(val email: String) : LRIdentifierData() {
    private val normalized = email.trim().lowercase()

    val sha1: String? get() = HashUtils.sha1(normalized)
    val sha256: String? get() = HashUtils.sha256(normalized)
    val md5: String? get() = HashUtils.md5(normalized)

    override fun isValid(): IdentifierValidation = if (Validators().isValidEmail(normalized)) {
        IdentifierValidation(true, null)
    } else {
        IdentifierValidation(false, LRAtsException("Unable to get the envelope for identifier. Email is not valid."))
    }
}
