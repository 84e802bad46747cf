/*
 * Optional extension of ConsentView. ConsentReadyAction checks for it at runtime before calling
 * notifyReady.
 */
package app.consent

interface ConsentViewExtended : ConsentView {
    fun notifyConsent(consent: String)
    fun notifyReady(consent: String)
}
