/*
 * Implements BranchProvider on top of the Branch SDK's shared instance. At launch, handleAppLaunch
 * starts a session, and its callback goes through handleDeepLinkLaunch. That method decodes the
 * referring JSON, records the first-launch flag, stores the target through BranchHelper, and then
 * always calls the caller's callback. getReferringParams decodes the same JSON shape on demand.
 * getBranchDeepLink wraps the SDK's asynchronous short-URL callback in a callbackFlow and maps the
 * emitted URL to an intent.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.flipboard.data.models.BranchProperties
import feed.BranchDeepLinkInfo
import app.feed.BranchTopicInfo
import javax.inject.Inject
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import vn.LogTag
import org.json.JSONObject
import app.json.settings.json
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError

class BranchRepository @Inject constructor(private val branchHelper: BranchHelper) :
    BranchProvider {

    /**
     * This is written only in handleDeepLinkLaunch and read by isOpenedViaBranch. It stays false
     * until a session callback succeeds.
     */
    private var openedFirstLaunchViaBranch = false

    init {
        if (LogTag.isDebugEnabled()) Log.d(logger.tag, "[constructor] BranchRepository created")
        // This tells the SDK that the session will be initialized explicitly, which
        // handleAppLaunch does through sessionBuilder.
        Branch.expectDelayedSessionInitialization(true)
    }

    /**
     *
     * Called when the app is launched. If the app has been launched via deep link, the callback
     * receives the parsed deep link parameters.
     *
     */
    override fun handleAppLaunch(
        activity: Activity,
        onSessionInitialized: (BranchDeepLinkInfo?) -> Unit
    ) {
        if (LogTag.isDebugEnabled()) Log.d(
            logger.tag,
            "[handleDeepLinkLaunch] handling app launch via Branch deep link"
        )
        Branch.getAutoInstance(activity.applicationContext) // Set up the shared instance before the session starts
        Branch.sessionBuilder(activity)
            .withCallback { referringParams, error ->
                handleDeepLinkLaunch(onSessionInitialized, referringParams, error)
            }
            .withData(activity.intent.data)
            .init()
    }

    override fun getReferringParams(context: Context): BranchTopicInfo? {
        val referringParams = Branch.getAutoInstance(context.applicationContext).latestReferringParams
        if (LogTag.isDebugEnabled()) Log.d(
            logger.tag,
            "[getReferringParams] latest referring params: $referringParams"
        )
        // The result is null when the SDK has no referring parameters or when the JSON does not
        // decode into BranchProperties.
        val properties =
            referringParams
                ?.let { getBranchPropertiesFromJson(it) }
                ?.let { BranchTopicInfo.from(it) }
        if (LogTag.isDebugEnabled()) Log.d(logger.tag, "[getReferringParams] properties: $properties")
        return properties
    }

    override suspend fun getBranchDeepLink(
        context: Context,
        properties: BranchTopicInfo
    ): Flow<Intent> {
        if (LogTag.isDebugEnabled()) Log.d(logger.tag, "[getBranchDeepLink] generating new deep link")
        Branch.getAutoInstance(context.applicationContext) // Set up the shared instance before generating the link
        // The producer emits the single short URL delivered by the SDK callback. The map below
        // turns that URL into an intent through BranchHelper.
        return callbackFlow<String?> {
            val linkProperties = properties.toAnalyticsProperties()

            if (LogTag.isDebugEnabled()) Log.d(
                logger.tag,
                "[getBranchDeepLink] linkProperties: ${linkProperties.controlParams}"
            )
            BranchUniversalObject()
                .generateShortUrl(
                    context,
                    linkProperties
                ) { url, error ->
                    handleShortUrl(url, error)
                }
            // callbackFlow requires the block to suspend until the channel closes. awaitClose
            // waits for handleShortUrl to close it, which completes the flow.
            awaitClose {}
        }.map { url ->
            branchHelper.createBranchUrlIntent(context, url!!, properties)
        }
    }

    override fun isOpenedViaBranch(): Boolean {
        return openedFirstLaunchViaBranch
    }

    private fun setOpenedFirstLaunchViaBranch(value: Boolean) {
        if (LogTag.isDebugEnabled()) Log.d(
            logger.tag,
            "<openedFirstLaunchViaBranch> set to: (${value})"
        )
        openedFirstLaunchViaBranch = value
    }

    private fun handleDeepLinkLaunch(
        onSessionInitialized: (BranchDeepLinkInfo?) -> Unit,
        referringParams: JSONObject?,
        error: BranchError?
    ) {
        // On an SDK error this stays null, so the callback is still invoked, with null.
        var properties: BranchDeepLinkInfo? = null
        if (error == null) {
            if (LogTag.isDebugEnabled()) Log.d(
                logger.tag,
                "[handleDeepLinkLaunch] referringParams: $referringParams"
            )
            properties = referringParams
                ?.let { getBranchPropertiesFromJson(it) }
                ?.let { BranchDeepLinkInfo.from(it) }
            if (LogTag.isDebugEnabled()) Log.d(
                logger.tag,
                "[handleDeepLinkLaunch] properties: $properties"
            )
            // For example, a first launch with decoded properties and the helper enabled sets the
            // flag to true. A later launch where isFirstLaunch is false resets it to false.
            setOpenedFirstLaunchViaBranch(
                properties != null
                    && properties.isFirstLaunch
                    && branchHelper.isEnabled()
            )
            // linkType is passed as the audienceSectionId argument.
            properties?.let {
                branchHelper.storeDeepLinkTarget(it.sectionId, it.linkType)
            }
        } else {
            if (LogTag.isDebugEnabled()) Log.d(logger.tag, "[handleDeepLinkLaunch] error: $error")
        }
        // This runs on both the success and error paths, so the launch activity always gets its
        // result.
        onSessionInitialized(properties)
    }

    companion object {
        private val logger = LogTag("branch")

        /**
         * This runs inside the callbackFlow producer. When the URL is null, it cancels the
         * producer scope with the SDK error message. It then offers the URL to the channel and
         * logs any send failure.
         */
        private fun ProducerScope<String?>.handleShortUrl(url: String?, error: BranchError?) {
            if (url == null) {
                if (LogTag.isDebugEnabled()) Log.d(
                    logger.tag,
                    "[getBranchDeepLink] no URL when generating short URL: ${error?.message}"
                )
                cancel("There was an error creating a branch deeplink: ${error?.message}")
            }
            trySendBlocking(url).onFailure { throwable ->
                if (throwable != null) {
                    if (LogTag.isDebugEnabled()) Log.d(
                        logger.tag,
                        "[getBranchDeepLink] error generating short URL",
                        throwable
                    )
                }
            }
            // Closing after one send ends awaitClose, so the flow emits at most once and then
            // completes.
            channel.close()
        }

        private fun getBranchPropertiesFromJson(referringParams: JSONObject): BranchProperties? {
            return try {
                // The JSONObject is re-serialized to text and decoded with the shared json
                // instance. kotlinx.serialization's SerializationException is an
                // IllegalArgumentException, so malformed or mismatched JSON returns null instead
                // of throwing.
                json.decodeFromString<BranchProperties>(referringParams.toString())
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
