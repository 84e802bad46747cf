package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.experiments.RemoteConfigFlags
import flipboard.core.R
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import kotlin.math.abs
import app.ads2.IntentLauncher
import app.ads2.SnackbarHelper
import push.FcmRegistrar
import app.util.StringFormatter
import app.util.nullIfBlank

class AboutActivity : FlipboardActivity() {
    /**
     * Step reached in the swipe sequence. It rises on each ACTION_DOWN, and while it is above one
     * the screen's views get no touch events.
     */
    private var clickCount = 0
    /**
     * Start point of the latest ACTION_DOWN, which ACTION_UP measures against.
     */
    private var downX = 0.0f
    private var downY = 0.0f
    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    private fun onLogoLongClick(logoView: View, clickedView: View): Boolean {
        PartnerAdsPreferenceActivity.start(logoView.getContext())
        return true
    }

    override fun getScreenName(): String {
        return "about"
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // If super.onCreate already finished the activity, return before inflating the layout.
        if (isFinishing()) {
            return
        }
        setContentView(R.layout.about_screen)
        val versionView = findViewById<TextView>(R.id.about_flipboard_version)
        val copyrightView = findViewById<TextView>(R.id.about_flipboard_copyright)
        val buildDateView = findViewById<TextView>(R.id.about_build_date)
        val udidView = findViewById<TextView>(R.id.about_udid)
        val fcmTokenView = findViewById<TextView>(R.id.about_fcm_token)
        val userIdView = findViewById<TextView>(R.id.about_userid)
        val onboardingTrackerStateView = findViewById<TextView>(R.id.about_onboarding_tracker_state)
        val logoView = findViewById<View>(R.id.about_flipboard_logo)
        if (RemoteConfigFlags.isAdsPartnerSettingsEnabled()) {
            logoView.setOnLongClickListener { view ->
                onLogoLongClick(logoView, view)
            }
        }
        versionView.setText(StringFormatter.format("%s %s", getString(R.string.flipboard_app_title), FlipboardManager.instance.getVersionName()))
        copyrightView.setText(StringFormatter.format("%s", getString(R.string.about_screen_copyright)))
        // Shows the version code with a fixed suffix, e.g. code 1234 gives "1234, store".
        buildDateView.setText(FlipboardManager.instance.getVersionCode().toString() + ", " + "store")
        val udid = flipboardManager.getUdid()
        // A null UDID leaves the view with null text.
        udidView.setText(if (udid == null) null else udid.nullIfBlank())
        // The callback hides the token row, so no token is ever shown here.
        FcmRegistrar.fetchFcmToken {
            fcmTokenView.setVisibility(View.GONE)
        }
        val uid = flipboardManager.getCurrentUser().uid
        userIdView.setVisibility(View.GONE)
        onboardingTrackerStateView.setVisibility(View.GONE)
        // Each link handler gets this activity and opens its target with "about" as the source.
        findViewById<View>(R.id.about_terms_of_use).setOnClickListener { view ->
            onTermsOfUseClick(this, view)
        }
        findViewById<View>(R.id.about_privacy_policy).setOnClickListener { view ->
            onPrivacyPolicyClick(this, view)
        }
        findViewById<View>(R.id.about_licenses).setOnClickListener { view ->
            onLicensesClick(this, view)
        }
    }

    private fun onTermsOfUseClick(aboutActivity: AboutActivity, view: View) {
        // The URL is read from the config at click time, so a config update after onCreate is
        // still used.
        IntentLauncher.openUrl(aboutActivity, aboutActivity.getString(R.string.about_screen_terms_of_use), ConfigSettingStore.getConfig().getTermsOfUseURLString(), "about")
    }

    private fun onPrivacyPolicyClick(aboutActivity: AboutActivity, view: View) {
        IntentLauncher.openUrl(aboutActivity, aboutActivity.getString(R.string.about_screen_privacy_policy), ConfigSettingStore.getConfig().getPrivacyPolicyURLString(), "about")
    }

    private fun onLicensesClick(aboutActivity: AboutActivity, view: View) {
        IntentLauncher.openLicenses(aboutActivity, "about")
    }

    // Counts touches to detect a hidden multi-finger swipe gesture on this screen.
    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        // Masking drops the pointer-index bits, so extra fingers' POINTER_DOWN/UP events match
        // neither branch. Only the first finger down and the last finger up count.
        when (motionEvent.getAction() and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                clickCount++
                downX = motionEvent.getX()
                downY = motionEvent.getY()
            }
            MotionEvent.ACTION_UP -> {
                // Step one is a downward drag, e.g. down at (200,300) and up at (220,750): x drift
                // under 50 and more than 400 lower. It is passed on without resetting clickCount,
                // so the next down makes it 2.
                if (clickCount == 1 && abs(motionEvent.getX() - downX) < 50.0f && motionEvent.getY() > downY + 400) {
                    return super.dispatchTouchEvent(motionEvent)
                } else if (clickCount == 2 && abs(motionEvent.getY() - downY) < 50.0f && motionEvent.getX() > downX + 100) {
                    return true
                } else if (clickCount == 3 && abs(motionEvent.getY() - downY) < 50.0f && motionEvent.getX() > downX + 100) {
                    // A third such drag opens the link, then falls through to the reset below.
                    SnackbarHelper.openUrl(this, "https://shortlink.example/about-android", null)
                }
                // Any other up with a count above one ends the sequence and is consumed. A count
                // of 1 that failed step one resets and goes on to normal dispatch.
                if (clickCount > 1) {
                    clickCount = 0
                    return true
                } else {
                    clickCount = 0
                }
            }
        }
        // While clickCount is above one, the short circuit skips super, so views see nothing
        // during steps two and three.
        if (clickCount > 1 || super.dispatchTouchEvent(motionEvent)) {
            return true
        }
        return false
    }
}
