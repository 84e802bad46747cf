/*
 * Reports whether any consent entry in the list has the CCPA type.
 */
package app.conversions

import consent.ConsentType
import model.ConsentEntry

fun List<ConsentEntry>.hasCcpaConsent() : Boolean {
    return find { it.type == ConsentType.CCPA } != null
}
