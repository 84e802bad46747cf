package consentmodel

/** A consent decision for one vendor or category: whether it is granted, and per purpose. */
data class ConsentStatus(
    val granted: Boolean? = null,
    val purposeGrants: Map<String, Boolean> = emptyMap(),
)
