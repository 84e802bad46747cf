/*
 * Exposes AtsManagerHelper's members to the SDK's job runners as top-level internal functions,
 * each one forwarding a single call or reading or writing a single field. A few adapt their
 * arguments on the way. The envelope-callback notifier drops calls that have no identifier data.
 * The two envelope lookups convert between maps with nullable and non-null hashes. resetState
 * clears state in three steps, in a fixed order. The nullable getters return whatever
 * AtsManagerHelper holds at the moment of the call, so they give null when it holds nothing.
 */
package ats.helper

import android.content.Context
import app.envelope.EnvelopeProvider
import app.geolocation.GeolocationFetcher
import callback.BloomFilterCallback
import com.selmemex.ats.database.EnvelopeDao
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.SdkStatus
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/*
 * The calls the SDK's job runners make on AtsManagerHelper.
 */

internal fun logEventStatic(event: LREvent) = AtsManagerHelper.logEvent(event)

/**
 * When data is null the envelope callbacks are not called at all, so a caller waiting on them
 * hears nothing from this path.
 */
internal fun notifyEnvelopeCallbacksStatic(envelope: Envelope?, exception: LRAtsException?, data: LRIdentifierData?) {
    data?.let { AtsManagerHelper.notifyEnvelopeCallbacks(envelope, exception, it) }
}

internal fun notifyInitCallbacksStatic(success: Boolean, exception: LRAtsException?) =
    AtsManagerHelper.notifyInitCallbacks(success, exception)

/** Looks up an envelope for the hashes in [identifiers]; null or missing hashes are left out. */
internal fun fetchEnvelopesStatic(identifiers: HashMap<String, String?>, identifierType: Int, data: LRIdentifierData) {
    // For example, {"a" to "x", "b" to null} becomes {"a" to "x"}, because fetchEnvelopes takes
    // only non-null hashes.
    val present = HashMap<String, String>()
    identifiers.forEach { (key, value) -> if (value != null) present[key] = value }
    AtsManagerHelper.fetchEnvelopes(present, identifierType, data)
}

/** Resolves the envelope for [identifiers] and puts it into [envelope]. */
internal suspend fun fetchEnvelopeForIdentifier(
    envelope: AtomicReference<Envelope?>,
    identifiers: HashMap<String, String>,
    identifierType: Int
) {
    // The coroutine leaves its result in holder.element, which starts as null, and the identifiers
    // are copied into a map of nullable values to fit its parameter. If the coroutine never sets
    // element, envelope is set to null, replacing any earlier value.
    val holder = Ref.ObjectRef<Envelope?>()
    AtsManagerHelper.GetEnvelopeForIdentifierCoroutine(holder, HashMap<String, String?>(identifiers), identifierType).run()
    envelope.set(holder.element)
}

/**
 * Asks determineLegalRule for a rule, whereas getLegalRule below only reads the stored rule, which
 * may be null.
 */
internal fun getLegalRuleStatic(): LegalRule = AtsManagerHelper.determineLegalRule()

internal fun getLegalRule(): LegalRule? = AtsManagerHelper.legalRule

internal fun setLegalRule(rule: LegalRule?) {
    AtsManagerHelper.legalRule = rule
}

internal suspend fun checkCountryEnabled(): Boolean = AtsManagerHelper.checkIfCountryIsAtsEnabled()

internal fun checkConsent(rule: LegalRule): Boolean = AtsManagerHelper.checkConsentFor(rule)

internal fun getGeolocationService(): GeolocationFetcher? = AtsManagerHelper.geolocationService

internal fun getContext(): Context? = AtsManagerHelper.appContext

internal fun getBloomFilterManager(): EnvelopeProvider? = AtsManagerHelper.bloomFilterManager

internal fun getDatabase(): EnvelopeDao? = AtsManagerHelper.database

internal fun getCallbackHolder(): CallbackHolder = AtsManagerHelper.callbackHolder

/**
 * Builds a new AtsBroadcastManager on each call, and returns null until appContext is set.
 */
internal fun getAtsBroadcastManager(): AtsBroadcastManager? = AtsManagerHelper.appContext?.let { AtsBroadcastManager(it) }

internal fun setStatus(status: SdkStatus) {
    AtsManagerHelper.status = status
}

internal fun setDealIdStatus(status: DealIDStatus?) {
    AtsManagerHelper.dealIdStatus = status
}

internal fun setOptedOut(optedOut: Boolean) {
    AtsManagerHelper.optedOut = optedOut
}

internal suspend fun deleteSdkData() = AtsManagerHelper.deleteSDKData()

/** Forgets the services, the configuration and the sync state of the last initialisation. */
internal fun resetState() {
    AtsManagerHelper.resetFields()
    AtsManagerHelper.configuration = null
    AtsManagerHelper.bloomFilterStatus = null
}

internal fun triggerCancelJobs() = AtsManagerHelper.cancelJobs()

internal fun triggerMarkReady() = AtsManagerHelper.markReady()

internal fun triggerBloomInit() = AtsManagerHelper.initBloomFilterManager()

internal fun triggerNetworkInit() = AtsManagerHelper.initNetworkServices()

internal suspend fun fetchConfigurationStatic() = AtsManagerHelper.fetchConfiguration()

internal suspend fun needToRefreshBloomFiltersStatic(): Boolean = AtsManagerHelper.needToRefreshBloomFilters()

internal fun needsPlacementApprovalStatic(): Boolean = AtsManagerHelper.needsPlacementApproval()

internal fun hasApiKeyStatic(): Boolean = AtsManagerHelper.hasApiKey()

internal fun syncBloomFilters(callback: BloomFilterCallback?) = AtsManagerHelper.syncBloomFilters(callback)
