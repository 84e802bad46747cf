/*
 * Reads the Play install referrer until a successful read is recorded and turns its query
 * parameters into attribution data. trackInstallReferrer waits for the first started activity,
 * then connectToReferrerService opens an InstallReferrerClient. On a successful connection the
 * referrer string goes to handleReferrerUrl and a flag in noBackupPrefs marks it read, so later
 * calls skip the whole path. handleReferrerUrl resolves a flip.it link within an hour of the
 * install click and hands the result to OnboardingController. It also submits an
 * install_attribution usage event and saves campaign, briefing and seneca version markers in
 * settingsPrefs.
 */
package flipboard.service

import android.content.Context
import androidx.core.content.edit
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import rx.DisposableObserver
import flipboard.login.OnboardingController
import app.util.ActivityTracker
import app.util.subscribeOnIoThread
import net.ParsedUrl

object InstallReferrerTracker {

    /**
     * Holds the subscription to activity events between trackInstallReferrer and the first Started
     * event; cleared once the connection starts.
     */
    private var connectionDisposable: Disposable? = null
    private val referrerLogger = FlipLog.flogGroup("install_referrer")
    /**
     * One hour, 3,600,000 ms, measured from the install-begin timestamp the referrer reports.
     */
    private val ATTRIBUTION_WINDOW_MS = TimeUnit.HOURS.toMillis(1)

    private fun connectToReferrerService(context: Context) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(object: InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        referrerLogger.log("InstallReferrer connected")

                        val response = referrerClient.installReferrer
                        val referrerClickTime = response.installBeginTimestampSeconds
                        val referrer = response.installReferrer
                        // A null or blank referrer skips parsing, but the read flag is still set
                        // below.
                        if (!referrer.isNullOrBlank()) {
                            // The API reports seconds and handleReferrerUrl compares in
                            // milliseconds, so 1,000 s becomes 1,000,000 ms.
                            handleReferrerUrl(referrer, TimeUnit.SECONDS.toMillis(referrerClickTime))
                        }
                        // Only the OK branch sets the flag; any other response code just closes
                        // the client, so the next trackInstallReferrer call tries again.
                        noBackupPrefs.edit {
                            putBoolean("pref_install_referrer_is_read", true)
                        }
                        referrerClient.endConnection()
                    }
                    else -> referrerClient.endConnection()
                }
            }

            // A disconnect is ignored; no retry is scheduled here.
            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    private fun handleReferrerUrl(query: String, referrerClickTime: Long) {
        referrerLogger.log("query string: $query")
        // Turn query string into a parseable URL. We don't care what the domain or path of the URL is, only the
        // query params.
        val installIntentParsedUrl = ParsedUrl.parse("https://play.google.com/store/apps/details?$query")
        if (installIntentParsedUrl != null) {
            // Example: a click at 1,000 s is 1,000,000 ms, so the redirect counts until 4,600,000
            // ms; a timestamp of 0 ends the window at 3,600,000 ms after the epoch, long past, so
            // no lookup happens.
            val applicable = System.currentTimeMillis() <= referrerClickTime + ATTRIBUTION_WINDOW_MS
            // The flipit value is the link to resolve; it is also put in the usage event below
            // even when the window has passed.
            val redirUrl = installIntentParsedUrl.getQueryParam("flipit")
            if (applicable && !redirUrl.isNullOrBlank()) {
                referrerLogger.log("flip.it URL: $redirUrl")
                // The lengthened result is saved as a string and pushed to
                // OnboardingController.lengthenUrlResponses, which is then completed so it carries
                // one value; a failure is passed to the same subject as an error instead.
                FlipboardApp.instance.accountService.lengthenUrl(redirUrl)
                        .subscribeOnIoThread()
                        .doOnNext {
                            referrerLogger.log("lengthen URL response: $it")
                            settingsPrefs.edit {
                                putString("key_playstore_flipit_redirect", it.toString())
                            }
                            OnboardingController.lengthenUrlResponses.onNext(it)
                            OnboardingController.lengthenUrlResponses.onComplete()
                        }
                        .doOnError {
                            OnboardingController.lengthenUrlResponses.onError(it)
                        }
                        .subscribe(DisposableObserver())
            }

            val campaignId = installIntentParsedUrl.getQueryParam("utm_campaign")
            val source = installIntentParsedUrl.getQueryParam("utm_source")
            val method = installIntentParsedUrl.getQueryParam("utm_medium")
            // Any exception while building or submitting the event is swallowed so the preference
            // writes below still run.
            try {
                val event = UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
                event.set(UsageEvent.CommonEventData.target_id, campaignId)
                event.set(UsageEvent.CommonEventData.type, installIntentParsedUrl.getQueryParam("utm_content"))
                event.set(UsageEvent.CommonEventData.item_type, installIntentParsedUrl.getQueryParam("utm_term"))
                event.set(UsageEvent.CommonEventData.source, source)
                event.set(UsageEvent.CommonEventData.method, method)
                event.set(UsageEvent.CommonEventData.url, redirUrl)
                event.submit()
            } catch (e: Exception) {

            }

            // Mark version if from seneca
            if (method == "seneca" && !source.isNullOrBlank()) {
                // Only a seneca medium with a non-blank source calls clearInstalledVersion and
                // then records source as installed_version.
                FlipboardApp.instance.clearInstalledVersion()
                settingsPrefs.edit {
                    putString("installed_version", source)
                }
            }
            settingsPrefs.edit {
                // from_briefing is only ever set to true here, never cleared; campaign is written
                // on every parsed referrer, and a null campaign id removes the key.
                if (source == "briefing") {
                    putBoolean("from_briefing", true)
                }
                putString("campaign", campaignId)
            }
        }
    }

    /**
     * The context is captured by the subscription and used only when the first activity starts.
     */
    fun trackInstallReferrer(context: Context) {
        // Only read install referrer, if it was not read already
        if (!noBackupPrefs.getBoolean("pref_install_referrer_is_read", false)) {
            // The filter passes only Started events; doOnNext connects on the first one and
            // disposes the subscription, so later activity starts do not reconnect.
            connectionDisposable = ActivityTracker.events
                    .filter {
                        it is ActivityTracker.ActivityEvent.Started
                    }
                    .doOnNext {
                        // Use google play referrer api to populate settings
                        connectToReferrerService(context)

                        connectionDisposable?.dispose()
                        connectionDisposable = null
                    }
                    .subscribeWith(DisposableObserver())
        }
    }
}
