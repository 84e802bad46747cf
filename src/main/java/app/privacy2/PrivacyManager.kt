/*
 * Declares the contract of a privacy consent manager. It loads single or group campaigns into view
 * parameters and holds account, auth, session, user and publisher data. It also registers message,
 * action and privacy listeners and builds message requests. The companion, PmIdResolver, chooses
 * which pm id to use and is also the receiver for the createConsentManager factory extension.
 */
package app.privacy2

import app.dispatch.Either
import com.sourcepoint.cmplibrary.exception.CampaignType
import model.FranchiseInfo
import model.ConsentEntry as ConsentCampaign
import consent.ConsentData
import consent.ConsentTab
import consent.ConsentViewParams
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import model.ActionListener
import model.MessageListener
import model.MessageRequest
import app.conversions.PrivacyConfig
import model.PrivacyListener
import org.json.JSONObject

interface PrivacyManager {
    fun loadCampaign(campaignType: CampaignType, pmId: String?, pmTab: ConsentTab?): Either<ConsentViewParams>
    /**
     * Adds the group pm choice to loadCampaign: the flag and groupPmId join the same campaign
     * type, pmId and pmTab.
     */
    fun loadGroupCampaign(
        campaignType: CampaignType,
        pmId: String?,
        pmTab: ConsentTab?,
        useGroupPmIfAvailable: Boolean,
        groupPmId: String?
    ): Either<ConsentViewParams>
    fun isCampaignActive(): Boolean
    fun getCampaigns(): List<ConsentCampaign>
    fun getCampaignData(): ConsentData
    fun getAccountId(): String?
    fun getUserData(): JsonElement
    fun getPublisherData(): JsonElement
    fun getPrivacyOptions(): PrivacyConfig
    fun setAccountId(accountId: String?)
    fun setAuthId(authId: String?)
    fun setSessionId(sessionId: String?)
    fun setUserData(data: JsonElement)
    fun setPublisherData(data: JsonElement)
    fun setPrivacyConfig(config: PrivacyConfig)
    fun setMessageListener(messageListener: MessageListener)
    fun refresh()
    fun getPmId(): String?
    fun setPmId(pmId: String?)
    fun getErrorCallback(): MessageListener
    fun getMessageCallback(): MessageListener
    fun registerListener(listener: MessageListener)
    fun setListener(listener: PrivacyListener)
    fun getListener(): PrivacyListener
    fun getMessageJson(messageReq: MessageRequest): JsonObject
    fun getMessagePayload(messageReq: MessageRequest?): JsonObject
    fun setActionListener(actionListener: ActionListener)
    fun getActionHandler(): ActionListener
    fun isReady(): Boolean
    fun saveCampaignState(campaignKey: String, state: Int)
    fun getSessionId(): String
    fun clearSession()
    fun createMessageRequest(authId: String?, pubData: JSONObject?): MessageRequest
    fun getSpConfig(): FranchiseInfo
    fun getCampaignKey(campaignType: CampaignType): String?

    companion object PmIdResolver {
        // The child id wins only when the flag is set and the id has non-whitespace content.
        // Passing isNullOrEmpty also smart-casts childPmId to non-null for the return. For
        // example, resolvePmId("u", "  ", true) gives "u" because the child id is blank.
        fun resolvePmId(userPmId: String?, childPmId: String?, useGroupPmIfAvailable: Boolean): String {
            if (useGroupPmIfAvailable && !childPmId.isNullOrEmpty() && !childPmId.isBlank()) {
                return childPmId
            } else {
                // Falls back to the user id, or to an empty string when that is null, so the
                // result is never null: resolvePmId(null, null, false) gives "".
                return userPmId ?: ""
            }
        }
    }

    /**
     * Read-only property every implementation must supply, separate from isReady.
     */
    val isInitialized: Boolean
}
