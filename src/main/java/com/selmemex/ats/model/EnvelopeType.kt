/*
 * Envelope kinds, each tied to a fixed integer code.
 */
package com.selmemex.ats.model

enum class EnvelopeType(
    val code: Int
) {
    SELMEMEX(19),
    FACEBOOK(24),
    PAIR(25)
}
