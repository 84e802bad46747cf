/*
 * Shows the first-launch cover screen and reports usage events for entering and leaving it.
 * onCreate builds the view, counts each start of this activity in the "app_view_count" preference,
 * and reads the navigation extras. It can also wait for a Play Store referral link, and if one
 * arrives in time it launches that referral and finishes. The enter event is sent through the
 * Branch launch callback, and from onResume after any pause, with entryTracked recording whether
 * the current visit was already reported. The continue button sends the exit event and moves on to
 * sign-up or the topic picker.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.viewModels
import app.ads2.FirstLaunchUtil
import helpers.FlipItReferral
import app.util.ActivityTracker
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils
import com.flipboard.branch.BranchProvider
import flipboard.gui.FirstLaunchCoverView
import flipboard.login.OnboardingController
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import javax.inject.Inject
import rx.bindTo

class FirstLaunchCoverActivity : FirstLaunchBaseActivity() {
    
    // BranchProvider - Injected via Field Injection
    @Inject
    lateinit var branchProvider: BranchProvider
    
    private var navFrom: String? = null
    private var partnerId: String? = null
    private var entryTracked = false
    
    // ViewModel for Branch state management
    private val viewModel: BranchViewModel by viewModels()
    /**
     * Lazy, so Branch readiness is checked only when the first event is built, and every later
     * event reuses that category even if readiness changes.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (viewModel.isBranchReady()) UsageEvent.EventCategory.branch_firstlaunch
        else UsageEvent.EventCategory.firstlaunch
    }

    override fun getScreenName(): String {
        return "firstlaunch_cover"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        touchEnabled = false

        val view = FirstLaunchCoverView(this)

        view.continueButton.setOnClickListener { submitExitEvent() }

        setContentView(view)
        
        // Only Started events for this exact instance pass the filter, so the counter rises on
        // every onStart, including returns from the background. bindTo ties the subscription to
        // this activity's lifecycle.
        ActivityTracker.events
            .filter { it is ActivityTracker.ActivityEvent.Started && it.activity === this@FirstLaunchCoverActivity }
            .doOnNext {
                // submitEnterEvent reads this same key for the view_count field and the Firebase
                // quantity.
                val appViewCount = SettingsPrefs.getSettingsPrefs().getInt("app_view_count", 0)
                SettingsPrefs.getSettingsPrefs().edit().putInt("app_view_count", appViewCount + 1).apply()
            }
            .bindTo(this@FirstLaunchCoverActivity).subscribe()
        
        val intent = intent
        if (AndroidUtils.consumeBooleanExtra(intent, "extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.handleReminderTap()
        }
        navFrom = intent.getStringExtra("flipboard_nav_from")
        partnerId = intent.getStringExtra("usage_partner_id")

        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // The clock starts before subscribing, so the allowed 2000 ms includes the lookup
            // itself. For example, a response at 2500 ms is only logged and the cover stays; a
            // response at 1200 ms opens the referral and closes the cover.
            val launchTimeMs = SystemClock.elapsedRealtime()
            OnboardingController.lengthenUrlResponses
                .subscribeOnIoThread()
                .observeOnMainThread()
                .doOnNext { lengthenUrlResponse ->
                    val now = SystemClock.elapsedRealtime()
                    val LengthenedUrlTimeoutMs = 2000
                    if (now - launchTimeMs > LengthenedUrlTimeoutMs) {
                        if (FlipLog.MAIN.isEnabled) {
                            Log.i(FlipLog.tag, "FirstLaunchCoverActivity handle timeout")
                        }
                    } else {
                        FlipItReferral.launchReferral(this@FirstLaunchCoverActivity, lengthenUrlResponse.result, "firstlaunch", null)
                        finish()
                    }
                }
                .doOnError {
                    // Errors are ignored
                }
                .bindTo(this@FirstLaunchCoverActivity)
                .subscribe({ }, { })
        }

        // Set before the first onResume so that resume does not send a second enter event
        // alongside the one from the Branch callback.
        entryTracked = true
        
        // Handle Branch initialization using injected BranchProvider
        branchProvider.handleAppLaunch(this) { submitEnterEvent() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A reminder is scheduled only while the app is still in its first launch; onResume
        // cancels it if the user comes back.
        if (FlipboardManager.instance.isFirstLaunch) {
            FirstLaunchReminderReceiver.scheduleReminder(this)
        }
    }

    override fun onPause() {
        // Cleared here so the next onResume counts the return as a new visit.
        entryTracked = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        FirstLaunchUtil.showFirstLaunchDialogs(this)
        FirstLaunchReminderReceiver.cancelReminder(this)

        if (!entryTracked) {
            submitEnterEvent()
        }
    }

    private fun submitEnterEvent() {
        val appViewCount = SettingsPrefs.getSettingsPrefs().getInt("app_view_count", 0)
        val events = UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
        events.set(UsageEvent.CommonEventData.type, "cover")
        events.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        events.set(UsageEvent.CommonEventData.nav_from, navFrom)
        events.set(UsageEvent.CommonEventData.partner_id, partnerId)
        events.set(UsageEvent.CommonEventData.view_count, appViewCount)
        events.submit()

        val bundle = Bundle()
        bundle.putString("source", navFrom)
        bundle.putInt("quantity", appViewCount)
        FlipboardManager.instance.firebaseAnalytics.logEvent("first_launch_cover", bundle)
    }

    private fun submitExitEvent() {
        val events = UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
        events.set(UsageEvent.CommonEventData.type, "cover")
        events.set(UsageEvent.CommonEventData.success, 1)
        events.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
        events.set(UsageEvent.CommonEventData.nav_from, navFrom)
        events.set(UsageEvent.CommonEventData.partner_id, partnerId)
        events.submit()
        // With pending account details the user goes to sign-up, which gets navFrom or an empty
        // string. Otherwise the topic picker opens. The cover itself is not finished on either
        // path.
        if (OnboardingController.hasPendingAccountDetails()) {
            OnboardingController.showSignUp(this, navFrom ?: "")
        } else {
            TopicPickerActivity.start(this)
        }
    }
}
