/*
 * Decides whether privacy consent still has to be gathered, and drives the consent library to show
 * either a consent message or a privacy manager over a BaseActivity. tryRetrieveConsentStatus and
 * tryShowConsentPrivacyManager each pass a series of gates and claim a busy flag. They then call
 * createSpConsentLib, which wires a ConsentViewClient and a lifecycle observer to a fresh library
 * instance. ConsentViewClient handles the library's callbacks: it hosts the returned view in a
 * bottom sheet or a dialog, publishes to consentStatusState once consent is ready, and clears both
 * busy flags on finish, error, dismissal or activity destruction. The applicability and consent
 * getters re-read stored library state on every access.
 */
package consent2

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import dialog.DialogCallback
import dialog.PrivacyDialogFragment
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.service.AppManager
import flipboard.util.FlipLog
import flipboard.util.FlipLog as AppLog
import app.ads2.CrashlyticsLogger
import app.settings.InternalToolsFragment
import rx.ConflatedState
import app.util.nullIfBlank
import widget.ConsentViewDialog
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.delegate.spConsentLibLazy as createConsentLibLazy
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.util.campaignApplies
import com.sourcepoint.cmplibrary.util.clearAllData
import com.sourcepoint.cmplibrary.util.userConsents

/**
 * This class manages the app's settings related to the user's privacy,
 * specifically surrounding the privacy laws that apply in their region.
 *
 * <p>Currently supports the California Consumer Privacy Act (CCPA) and the EU GDPR, through the SourcePoint library.</p>
 */
object PrivacySettings {
    /**
     * Used for logging and debugging consent stuff only.
     */
    private val consentLogger = FlipLog.getOrCreate("consent", false)
    /**
     * Set while a consent message load is in flight, so that repeated tryRetrieveConsentStatus
     * calls do nothing. Every path that ends a load clears it: the finish callback, error, dialog
     * dismissal, an invisible activity, or activity destroy.
     */
    private var loadingMessage = false
    /**
     * Same role as loadingMessage, but it guards tryShowConsentPrivacyManager. It is always
     * cleared together with loadingMessage.
     */
    private var showingPrivacyManager = false
    /**
     * Conflated, so collectors see only the latest signal. ConsentViewClient offers an empty
     * string once consent is ready.
     */
    private val consentStatus = ConflatedState<String>()

    /**
     * Exposes the state read-only under the public name, so outside modules can observe it without
     * replacing the backing field.
     */
    val consentStatusState: ConflatedState<String>
        get() = consentStatus

    /**
     * Return true if CCPA is applicable to the current user.
     * False means indeterminate, until isConsentStatusKnown is true.
     */
    val isCcpaApplies: Boolean
        get() = campaignApplies(AppManager.instance.appContext, CampaignType.CCPA)

    /**
     * Return the user's CCPA consent status, or null if the status can't be determined.
     */
    val ccpaConsent: String?
        get() {
            // Both stored values are read on every access and never cached here, so results follow
            // whatever the library has persisted.
            val consent = userConsents(AppManager.instance.appContext).ccpa
            // The null-safe chain plus nullIfBlank makes both a missing value and a blank string
            // come back as null. The needs* checks and isConsentStatusKnown rely on that.
            return consent?.consent?.uspstring?.nullIfBlank()
        }

    /**
     * Return true if GDPR is applicable to the current user.
     * False means indeterminate, until isConsentStatusKnown is true.
     */
    val isGdprApplies: Boolean
        get() = campaignApplies(AppManager.instance.appContext, CampaignType.GDPR)

    /**
     * Return the user's GDPR consent status, or null if the status can't be determined.
     */
    val gdprConsent: String?
        get() {
            val consent = userConsents(AppManager.instance.appContext).gdpr
            return consent?.consent?.euconsent?.nullIfBlank()
        }

    /**
     * Shared configuration for every library instance. The build flavour picks the numeric and
     * string values of the property id and name, and the internal tools switches pick the environment.
     */
    private val spConsentLibLazy = config {
        accountId = 1142
        propertyId = if (AppManager.instance.isBoxerBuild) 29608 else 29607
        propertyName = if (AppManager.instance.isBoxerBuild) "YOUR_BOXER_PROPERTY_NAME" else "YOUR_PROPERTY_NAME"
        campaignsEnv = if (InternalToolsFragment.isStagingConsentEnabled()) CampaignsEnv.STAGE else CampaignsEnv.PUBLIC
        // Only the campaigns switched on in internal tools are registered. With both switches off,
        // tryRetrieveConsentStatus returns before any instance is built.
        if (InternalToolsFragment.isCcpaConsentEnabled()) {
            +CampaignType.CCPA
        }
        if (InternalToolsFragment.isGdprConsentEnabled()) {
            +CampaignType.GDPR
        }
    }

    /**
     * Builds a library instance tied to one activity. Reading lazyLib.value at the end forces
     * creation right away, and creation shows the indeterminate progress dialog through
     * buildConsentClient.
     */
    private fun createSpConsentLib(activity: BaseActivity, allowDismissingDialog: Boolean): SpConsentLib {
        val lazyLib = createConsentLibLazy {
            spConfig = spConsentLibLazy
            val userId = AppManager.instance.currentUser.userId
            // A user id of "0" is treated as having no account, so no id is passed to the builder.
            val authId = if (userId == "0") null else userId
            if (authId != null) {
                this.authId = authId
            }
            this.activity = activity
            spClient = buildConsentClient(activity, allowDismissingDialog)
        }
        // Registered before the value is forced, so the instance is disposed when the activity is
        // destroyed and both busy flags are reset.
        activity.lifecycle.addObserver(DisposeSpConsentObserver(lazyLib))
        return lazyLib.value
    }

    /**
     * Evaluated left to right with short-circuiting. With nothing stored and neither region
     * applying, all four terms are false, so the status counts as unknown.
     */
    private val isConsentStatusKnown
        /**
         * Return true if a CCPA or GDPR consent status has been stored.
         */
        get() = isCcpaApplies || this.ccpaConsent != null || isGdprApplies || this.gdprConsent != null

    /**
     * Returns true only when a new message load was started. Every skip returns false: consent
     * disabled, status already known, or a load already running.
     */
    @JvmStatic
    fun tryRetrieveConsentStatus(activity: BaseActivity): Boolean {
        val entryPoint = activity.javaClass.simpleName
        // Both switches must be off to skip here. If either one is on, the method goes on to the
        // next check.
        if (!InternalToolsFragment.isGdprConsentEnabled() && !InternalToolsFragment.isCcpaConsentEnabled()) {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[tryRetrieveConsentStatus] entry point: $entryPoint, skipping (consent disabled)"
                )
            }
            return false
        }
        if (isConsentStatusKnown) {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[tryRetrieveConsentStatus] entry point: $entryPoint, skipping (consent status already retrieved)"
                )
            }
            return false
        }
        // Re-entry guard. A second activity calling in while the first load is still running gets
        // false and creates no second instance.
        if (loadingMessage) {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[tryRetrieveConsentStatus] entry point: $entryPoint, skipping (already loading message)"
                )
            }
            return false
        }
        // Claimed before the instance is built, because building can already trigger callbacks
        // that read or clear this flag.
        loadingMessage = true
        if (consentLogger.isEnabled) {
            Log.d(
                if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                "[tryRetrieveConsentStatus] entry point: $entryPoint, loading message, has Pagewave user ID: " +
                    AppManager.instance.currentUser.hasUid()
            )
        }
        val lib = createSpConsentLib(activity, false)
        val userId = AppManager.instance.currentUser.userId
        // The same "0" rule as in createSpConsentLib applies, so an anonymous user passes null
        // here.
        lib.loadMessage(if (userId == "0") null else userId)
        return true
    }

    /**
     * Clear consent states for SourcePoint and the app, including the stored CCPA states.
     */
    fun clearAllConsentData(context: Context) {
        // Clears the library's own stored state first, then removes four CCPA keys from default
        // shared preferences. apply() writes them asynchronously.
        consentLogger.debug("[clearAllConsentData]")
        com.sourcepoint.cmplibrary.util.clearAllData(context)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.remove("sp.ccpa.authId")
        editor.remove("sp.ccpa.metaData")
        editor.remove("sp.ccpa.ccpaApplies")
        editor.remove("sp.ccpa.userConsent")
        editor.apply()
    }

    /**
     * @return true if CCPA consent is disabled, or if the consent status is known and CCPA does not apply
     * or a consent value is stored; otherwise false.
     */
    fun needsCcpaConsent(): Boolean {
        // Example: with the switch on and the status known, CCPA applying with a stored consent of
        // "1YNN" gives true. CCPA applying with nothing stored gives false, and CCPA not applying
        // gives true.
        if (!InternalToolsFragment.isCcpaConsentEnabled()) return true
        // Unknown status means false here, even though the switch is enabled.
        if (!isConsentStatusKnown) return false
        return !(isCcpaApplies && this.ccpaConsent == null)
    }

    /**
     * @return true if GDPR consent is disabled, or if the consent status is known and GDPR does not apply
     * or a consent value is stored; otherwise false.
     */
    fun needsGdprConsent(): Boolean {
        if (!InternalToolsFragment.isGdprConsentEnabled()) return true
        if (!isConsentStatusKnown) return false
        return !(isGdprApplies && this.gdprConsent == null)
    }

    /**
     * @return true if we don't yet know enough about the user to determine whether consent is pending.
     */
    val isConsentPending: Boolean
        get() = if (InternalToolsFragment.isCcpaConsentEnabled() || InternalToolsFragment.isGdprConsentEnabled()) {
            // While any campaign is enabled, pending is simply the inverse of
            // isConsentStatusKnown. With no campaign enabled it is never pending.
            !isConsentStatusKnown
        } else false

    /**
     * Asks the consent library for the user's consent status where it is not yet known.
     * @return true if a consent message is being loaded, so other launch prompts should wait.
     */
    @JvmStatic
    fun shouldShowConsentPrompt(activity: BaseActivity): Boolean = tryRetrieveConsentStatus(activity)

    /** Loads the consent status again on a screen the user comes back to, if it is still unknown. */
    @JvmStatic
    fun refresh(activity: BaseActivity) {
        tryRetrieveConsentStatus(activity)
    }

    /** True where the CCPA applies, so settings offer "Do not sell my info". */
    @JvmStatic
    fun isDoNotSellApplicable(): Boolean = InternalToolsFragment.isCcpaConsentEnabled() && isCcpaApplies

    /** True where the GDPR applies, so settings offer the privacy settings. */
    @JvmStatic
    fun isPrivacySettingsApplicable(): Boolean = InternalToolsFragment.isGdprConsentEnabled() && isGdprApplies

    /** Opens the consent library's privacy manager for the region that applies. */
    @JvmStatic
    fun showPrivacySettings(activity: BaseActivity) = tryShowConsentPrivacyManager(activity)

    @JvmStatic
    fun clearAllData(context: Context) = clearAllConsentData(context)

    /** The US privacy string of the user's CCPA consent, or null when none is stored. */
    @JvmStatic
    fun getUsPrivacyString(): String? = ccpaConsent

    val usPrivacy: String?
        get() = ccpaConsent

    /**
     * Non-null when ads may be personalised: the user's GDPR consent string where the GDPR applies,
     * "0" once it is known not to apply; null while the status is pending or consent is missing.
     */
    val npa: String?
        get() = when {
            isGdprApplies -> gdprConsent
            isConsentPending -> null
            else -> "0"
        }

    /** The privacy law that applies to the user ("ccpa" or "gdpr"), or null. */
    @JvmStatic
    fun getPrivacyRegion(): String? = when {
        isCcpaApplies -> "ccpa"
        isGdprApplies -> "gdpr"
        else -> null
    }

    /** The user's consent string under the law of [getPrivacyRegion], or null. */
    @JvmStatic
    fun getPrivacyKey(): String? = when {
        isCcpaApplies -> ccpaConsent
        isGdprApplies -> gdprConsent
        else -> null
    }

    fun tryShowConsentPrivacyManager(activity: BaseActivity) {
        // Prevents stacking a second privacy manager while one is already up.
        if (showingPrivacyManager) {
            consentLogger.debug("[tryShowConsentPrivacyManager] skipping (already showing privacy manager)")
            return
        }
        // CCPA takes precedence: if both campaigns are enabled and both apply, the CCPA privacy
        // manager is shown.
        val consentRegion: CampaignType
        if (InternalToolsFragment.isCcpaConsentEnabled() && isCcpaApplies) {
            consentRegion = CampaignType.CCPA
        } else if (InternalToolsFragment.isGdprConsentEnabled() && isGdprApplies) {
            consentRegion = CampaignType.GDPR
        } else {
            consentLogger.debug("[tryShowConsentPrivacyManager] skipping (consent not needed)")
            return
        }
        // Claimed before the instance is created, because onError reads this flag to word its
        // message.
        showingPrivacyManager = true
        consentLogger.debug("[tryShowConsentPrivacyManager] loading privacy manager for " + consentRegion.name)
        // Passing true lets the resulting bottom sheet be cancelled, unlike the consent message
        // path.
        val lib = createSpConsentLib(activity, true)
        // An exhaustive when over the two regions. The build flavour selects which identifier
        // string is used for each.
        val campaignId = when (consentRegion) {
            CampaignType.CCPA -> if (AppManager.instance.isBoxerBuild) "YOUR_BOXER_CCPA_PM_ID" else "YOUR_CCPA_PM_ID"
            CampaignType.GDPR -> if (AppManager.instance.isBoxerBuild) "YOUR_BOXER_GDPR_PM_ID" else "YOUR_GDPR_PM_ID"
        }
        lib.loadPrivacyManager(campaignId, PMTab.PURPOSES, consentRegion)
    }

    private fun buildConsentClient(activity: BaseActivity, allowDismissingDialog: Boolean): SpClient {
        // Showing the progress dialog here couples it to every instance creation. Callbacks onUIReady,
        // onConsentReady and onError each dismiss it.
        activity.createProgressBuilder().setIndeterminate(true).show()
        return ConsentViewClient(activity, allowDismissingDialog)
    }

    /**
     * Holds the lazy rather than the value, but createSpConsentLib has already forced it, so
     * onDestroy disposes the same instance.
     */
    private class DisposeSpConsentObserver(
        private val lazyConsent: Lazy<SpConsentLib>
    ) : DefaultLifecycleObserver {

        override fun onDestroy(owner: LifecycleOwner) {
            // Removes itself first, so the observer runs at most once for this lifecycle.
            owner.lifecycle.removeObserver(this)
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "dispose SpConsentLib"
                )
            }
            lazyConsent.value.dispose()
            loadingMessage = false
            showingPrivacyManager = false
        }
    }

    /**
     * Receives the library callbacks for one activity. It keeps references to whichever container
     * it created, so onUIFinished can dismiss it later.
     */
    private class ConsentViewClient(private val activity: BaseActivity, private val allowDismissingDialog: Boolean) : SpClient {
        /**
         * At most one of dialogRef and hostDialogRef is set, depending on the tablet check in onUIReady.
         */
        private var dialogRef: SwipeDismissBottomSheetDialog? = null
        private var hostDialogRef: PrivacyDialogFragment? = null

        override fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController) {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[onNativeMessageReady]"
                )
            }
        }

        /**
         * The callback logged as onSpFinished ends both flows, so both flags are cleared whichever
         * flow started it.
         */
        override fun onSpFinished(sPConsents: SPConsents) {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[onSpFinished]"
                )
            }
            loadingMessage = false
            showingPrivacyManager = false
        }

        override fun onNoIntentActivitiesFound(url: String) {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[onNoIntentActivitiesFound]"
                )
            }
        }

        /**
         * Logs the action type and returns the action unchanged.
         */
        override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[onAction] action type: " + consentAction.actionType.name
                )
            }
            return consentAction
        }

        /**
         * Reads the four getters after the library has stored consent, then offers to
         * consentStatusState so observers can re-check.
         */
        override fun onConsentReady(consent: SPConsents) {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[onConsentReady] >>"
                )
            }
            activity.dismissProgressDialog()
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "   CCPA applies: $isCcpaApplies, consent: $ccpaConsent"
                )
            }
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "   GDPR applies: $isGdprApplies, consent: $gdprConsent"
                )
            }

            // Let other modules know consent has been checked.
            consentStatusState.offer("")
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "<< [onConsentReady]"
                )
            }
        }

        /**
         * Dismisses whichever container exists and detaches the view from its parent, so the same
         * view is not left attached to a dismissed window.
         */
        override fun onUIFinished(view: View) {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[onUIFinished]"
                )
            }
            dialogRef?.dismiss()
            hostDialogRef?.dismiss()
            (view.parent as? ViewGroup)?.removeView(view)
        }

        /**
         * Hosts the library's view once it is ready. It always dismisses the progress dialog
         * first.
         */
        override fun onUIReady(view: View) {
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[onUIReady]"
                )
            }
            activity.dismissProgressDialog()
            // Showing a dialog on an activity that is no longer visible is skipped. The flags are
            // reset so a later call can try again.
            if (!activity.isVisible) {
                // Activity is not visible anymore: skip showing the message and reset the flags.
                loadingMessage = false
                showingPrivacyManager = false
                return
            }
            if (AppManager.instance.isNotTablet) {
                // The view is sized to the activity's content height, and the peek height below
                // uses the same value, so the sheet opens fully expanded.
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.contentContainer.height)
                view.setBackgroundColor(Color.TRANSPARENT)
                dialogRef = SwipeDismissBottomSheetDialog(activity, R.style.ConsentMessageThemeTransparent).apply {
                    setContentView(view)
                    setSwipeDismissable(false)
                    setCanceledOnTouchOutside(false)
                    // Only the privacy manager path passes true. A consent message cannot be
                    // cancelled with back, and swipe or outside touches never dismiss it.
                    setCancelable(allowDismissingDialog)
                    behavior.setPeekHeight(activity.contentContainer.height)
                    // Any dismissal, including the one from onUIFinished, clears both flags.
                    setOnDismissListener {
                        loadingMessage = false
                        showingPrivacyManager = false
                    }
                }
                dialogRef?.show()
            } else {
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                view.setBackgroundColor(Color.TRANSPARENT)
                // Tablets show the view in a non-cancellable dialog fragment. Its callback resets
                // the flags on dismiss.
                hostDialogRef = ConsentViewDialog(view).apply {
                    setCancelable(false)
                    setCloseEnabled(false)
                    setCallback(PrivacyDialogCallback())
                }
                hostDialogRef?.show(activity.supportFragmentManager, "consent")
            }
        }

        /**
         * Reports a SourcePoint library failure and resets the loading flags.
         */
        override fun onError(error: Throwable) {
            // Posted to the UI thread, since this callback is not assumed to arrive on it.
            AppManager.instance.runOnUiThread { activity.dismissProgressDialog() }
            val errMsg = StringBuilder()
                .append("SourcePoint library failed to load")
                .apply {
                    // loadingMessage is checked first, so if both flags are set the message names
                    // the message flow.
                    if (loadingMessage) {
                        append(" when showing message")
                    } else if (showingPrivacyManager) {
                        append(" when showing privacy manager")
                    }
                }
                .toString()
            if (consentLogger.isEnabled) {
                Log.d(
                    if (consentLogger === AppLog.defaultLog) AppLog.tag else AppLog.tag + ": " + consentLogger.name,
                    "[onError] $errMsg",
                    error
                )
            }
            // Sent to the crash logger with the built message, before the flags are cleared.
            CrashlyticsLogger.logException(error, errMsg)
            loadingMessage = false
            showingPrivacyManager = false
        }

        /**
         * Clears the shared flags when the tablet dialog is dismissed, matching the bottom sheet's
         * dismiss listener.
         */
        class PrivacyDialogCallback : DialogCallback() {
            override fun onDismiss(dialog: DialogFragment) {
                loadingMessage = false
                showingPrivacyManager = false
            }
        }
    }
}
