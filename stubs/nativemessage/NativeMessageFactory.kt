// A stand-in for the Sourcepoint consent library's native message builder (no registry serves the
// library): builds the native message of a message text (JSON) for its campaign and property.
package nativemessage

import campaign.BrandSafetyAware
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import model.FranchiseInfo
import org.json.JSONObject

object NativeMessageFactory {
    fun create(text: String, campaign: BrandSafetyAware, config: FranchiseInfo): MessageStructure =
        MessageStructure(
            messageId = JSONObject(text).optInt("messageId"),
            campaignType = campaign.campaignType,
            propertyId = config.propertyId,
        )
}
