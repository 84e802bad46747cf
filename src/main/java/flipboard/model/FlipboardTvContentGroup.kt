/*
 * Holds an optional remote id and subhead, both defaulting to null.
 */
package flipboard.model

class FlipboardTvContentGroup(val remoteId: String? = null, val subhead: String? = null)
