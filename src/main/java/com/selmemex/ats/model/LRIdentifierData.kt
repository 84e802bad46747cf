package com.selmemex.ats.model

/** An identifier the app hands to the ATS SDK to get an envelope for. */
abstract class LRIdentifierData {
    abstract fun isValid(): IdentifierValidation
}
