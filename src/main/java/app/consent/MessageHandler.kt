/*
 * Contract for sending and evaluating a message keyed by a sherlock string. dispose releases the
 * handler.
 */
package app.consent

import campaign.BrandSafetyAware
import consent.ConsentTab

interface MessageHandler {
    fun sendMessage(sherlock: String, config: ConsentTab, session: BrandSafetyAware)
    fun evaluate(sherlock: String)
    fun dispose()
}
