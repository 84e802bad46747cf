// A stand-in for the Sourcepoint consent library's received consent message (no registry serves the
// library): its kind, the message text (JSON), the page it is shown from and the campaign it is for.
package message

import campaign.BrandSafetyAware
import model.ConsentSource
import net.ParsedUrl

class ConsentMessage(
    val type: ConsentSource,
    val text: String,
    val url: ParsedUrl,
    val params: BrandSafetyAware,
)
