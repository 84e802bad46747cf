/*
 * Pairs a preroll reason with a mutable ad tag URI that starts null.
 */
package flipboard.service

import android.net.Uri

import flipboard.toolbox.usage.UsageEvent

data class PrerollInfo(val reason: UsageEvent.PrerollReason, var adTagUri: Uri? = null)
