// A stand-in for the Sourcepoint consent library's message view contract (no registry serves the
// library): the view a consent message is shown in handles the message, its page and its campaign.
package message

import campaign.BrandSafetyAware
import net.ParsedUrl

interface MessageAction {
    fun handle(message: ConsentMessage, url: ParsedUrl, campaign: BrandSafetyAware)
}
