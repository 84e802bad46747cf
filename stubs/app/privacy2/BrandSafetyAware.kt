// A stand-in for the Sourcepoint consent library's campaign manager (no registry serves the library),
// the PrivacyManager the app's tree declares. It keeps the user's ids, data and campaign state in the
// library's storage, reads the stored consent back, and builds privacy-manager parameters and message
// requests for the configured campaigns. Where no privacy law applies no campaign is active.
package app.privacy2

import app.conversions.PrivacyConfig
import app.conversions.toPrivacyConfig
import app.dispatch.Either
import com.sourcepoint.cmplibrary.exception.CampaignType
import consent.ConsentData
import consent.ConsentTab
import consent.ConsentViewParams
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import model.ActionListener
import model.ConsentEntry
import model.FranchiseInfo
import model.MessageListener
import model.MessageRequest
import model.PrivacyListener
import org.json.JSONObject
import storage.DataStorage
import java.util.Locale
import java.util.UUID

class BrandSafetyAware(
    private val dataStorage: DataStorage,
    private val spConfig: FranchiseInfo,
) : PrivacyManager {
    private var privacyConfig: PrivacyConfig = spConfig.toPrivacyConfig() ?: NO_PRIVACY_CONFIG
    private var messageListener: MessageListener? = null
    private val registeredListeners = mutableListOf<MessageListener>()
    private var privacyListener: PrivacyListener = PrivacyListener { }
    private var actionListener: ActionListener = ActionListener { }

    override val isInitialized: Boolean
        get() = spConfig.campaigns.all { dataStorage.hasStatus(it) }

    override fun loadCampaign(campaignType: CampaignType, pmId: String?, pmTab: ConsentTab?): Either<ConsentViewParams> =
        loadGroupCampaign(campaignType, pmId, pmTab, false, null)

    override fun loadGroupCampaign(
        campaignType: CampaignType,
        pmId: String?,
        pmTab: ConsentTab?,
        useGroupPmIfAvailable: Boolean,
        groupPmId: String?
    ): Either<ConsentViewParams> {
        val key = getCampaignKey(campaignType)
            ?: return Either.Left(IllegalStateException("No $campaignType campaign is configured"))
        val messageId = PrivacyManager.resolvePmId(pmId, groupPmId, useGroupPmIfAvailable)
        if (messageId.isBlank()) {
            return Either.Left(IllegalArgumentException("No privacy manager id for the $campaignType campaign"))
        }
        return Either.Right(
            ConsentViewParams(
                pmTab = pmTab ?: ConsentTab.PURPOSES,
                consentLanguage = Locale.getDefault().language,
                uuid = dataStorage.getString("$key.uuid"),
                siteId = spConfig.propertyId.toString(),
                messageId = messageId,
            )
        )
    }

    override fun isCampaignActive(): Boolean = spConfig.campaigns.any { dataStorage.applies(it) }

    override fun getCampaigns(): List<ConsentEntry> = spConfig.consents

    override fun getCampaignData(): ConsentData = dataStorage.consents()

    override fun getAccountId(): String? = dataStorage.getString(ACCOUNT_ID)

    override fun getUserData(): JsonElement = readJson(USER_DATA)

    override fun getPublisherData(): JsonElement = readJson(PUBLISHER_DATA)

    override fun getPrivacyOptions(): PrivacyConfig = privacyConfig

    override fun setAccountId(accountId: String?) = dataStorage.putString(ACCOUNT_ID, accountId)

    override fun setAuthId(authId: String?) = dataStorage.putString(AUTH_ID, authId)

    override fun setSessionId(sessionId: String?) = dataStorage.putString(SESSION_ID, sessionId)

    override fun setUserData(data: JsonElement) = dataStorage.putString(USER_DATA, data.toString())

    override fun setPublisherData(data: JsonElement) = dataStorage.putString(PUBLISHER_DATA, data.toString())

    override fun setPrivacyConfig(config: PrivacyConfig) {
        privacyConfig = config
    }

    override fun setMessageListener(messageListener: MessageListener) {
        this.messageListener = messageListener
    }

    /** Reads the configuration's GPP options and the stored consent again and tells the listener. */
    override fun refresh() {
        privacyConfig = spConfig.toPrivacyConfig() ?: NO_PRIVACY_CONFIG
        privacyListener.onConsentChanged(getCampaignData())
    }

    override fun getPmId(): String? = dataStorage.getString(PM_ID)

    override fun setPmId(pmId: String?) = dataStorage.putString(PM_ID, pmId)

    override fun getErrorCallback(): MessageListener =
        MessageListener { message -> registeredListeners.forEach { it.onMessage(message) } }

    override fun getMessageCallback(): MessageListener =
        MessageListener { message -> messageListener?.onMessage(message) }

    override fun registerListener(listener: MessageListener) {
        registeredListeners.add(listener)
    }

    override fun setListener(listener: PrivacyListener) {
        privacyListener = listener
    }

    override fun getListener(): PrivacyListener = privacyListener

    override fun getMessageJson(messageReq: MessageRequest): JsonObject = buildJsonObject {
        put("accountId", messageReq.accountId)
        put("propertyId", messageReq.propertyId)
        put("propertyHref", messageReq.propertyHref)
        messageReq.authId?.let { put("authId", it) }
        putJsonObject("campaigns") {
            messageReq.campaigns.forEach { campaign ->
                putJsonObject(DataStorage.campaignKey(campaign)) {
                    put("applies", dataStorage.applies(campaign))
                }
            }
        }
        messageReq.privacyConfig?.let { config ->
            putJsonObject("includeData") {
                putJsonObject("gppConfig") {
                    config.coveredTransaction?.let { put("coveredTransaction", it) }
                    config.optOutOptionMode?.let { put("optOutOptionMode", it) }
                    config.serviceProviderMode?.let { put("serviceProviderMode", it) }
                }
            }
        }
    }

    /** The message request with the publisher's and the user's data. */
    override fun getMessagePayload(messageReq: MessageRequest?): JsonObject {
        if (messageReq == null) return JsonObject(emptyMap())
        val pubData = messageReq.pubData?.let { Json.parseToJsonElement(it.toString()) } ?: getPublisherData()
        return JsonObject(getMessageJson(messageReq) + mapOf("pubData" to pubData, "userData" to getUserData()))
    }

    override fun setActionListener(actionListener: ActionListener) {
        this.actionListener = actionListener
    }

    override fun getActionHandler(): ActionListener = actionListener

    override fun isReady(): Boolean = spConfig.consents.isNotEmpty()

    override fun saveCampaignState(campaignKey: String, state: Int) = dataStorage.putInt("$campaignKey.state", state)

    override fun getSessionId(): String =
        dataStorage.getString(SESSION_ID) ?: UUID.randomUUID().toString().also { setSessionId(it) }

    override fun clearSession() = dataStorage.putString(SESSION_ID, null)

    override fun createMessageRequest(authId: String?, pubData: JSONObject?): MessageRequest = MessageRequest(
        accountId = spConfig.accountId,
        propertyId = spConfig.propertyId,
        propertyHref = "https://" + spConfig.propertyName,
        authId = authId,
        campaigns = spConfig.campaigns,
        pubData = pubData,
        privacyConfig = spConfig.toPrivacyConfig(),
    )

    override fun getSpConfig(): FranchiseInfo = spConfig

    override fun getCampaignKey(campaignType: CampaignType): String? =
        if (campaignType in spConfig.campaigns) DataStorage.campaignKey(campaignType) else null

    private fun readJson(key: String): JsonElement =
        dataStorage.getString(key)?.let { Json.parseToJsonElement(it) } ?: JsonObject(emptyMap())

    private companion object {
        const val ACCOUNT_ID = "accountId"
        const val AUTH_ID = "authId"
        const val SESSION_ID = "sessionId"
        const val USER_DATA = "userData"
        const val PUBLISHER_DATA = "publisherData"
        const val PM_ID = "pmId"
        val NO_PRIVACY_CONFIG = PrivacyConfig(null, null, null)
    }
}
