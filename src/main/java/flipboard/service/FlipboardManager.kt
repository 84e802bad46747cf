package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Build
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.res.ResourcesCompat
import app.di.AppProviders
import app.identity.UserIdentityRepository
import com.flipboard.branch.BranchProvider
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.core.R
import flipboard.activities.LaunchActivity
import app.feed.BranchTopicInfo
import app.settings.AppRestarter
import flipboard.jira.BugbotServiceProvider
import flipboard.model.CommentaryResult
import kotlinx.coroutines.flow.Flow
import flipboard.io.NetworkMonitor
import flipboard.model.UserInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import push.FcmRegistrar
import flipboard.io.RequestLogger
import flipboard.model.ConfigService
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.SectionPageTemplate
import flipboard.gui.section.SectionPageTemplates
import flipboard.util.FlipLog
import okhttp3.Interceptor
import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The app's central object: the signed-in user, settings, network and API clients, the local database,
 * fonts, the server's service list and page templates, and the threads the app runs work on.
 * One instance, made at start-up by the Application (through FlipboardManagerFactory).
 * FlipboardApp and AppManager are other doors to this same instance.
 */
class FlipboardManager(
    @get:JvmName("appContextValue") val appContext: Context,
    val requestLogger: RequestLogger?,
    val interceptors: List<Interceptor>,
    val branchProvider: BranchProvider?,
    val userIdentityRepository: UserIdentityRepository?,
) {
    enum class LaunchTarget { HOME_CAROUSEL, TOC }

    init {
        instanceRef = this
    }

    // ---- context and resources
    val context: Context get() = appContext
    fun context(): Context = appContext
    fun getAppContext(): Context = appContext
    val appResources: Resources get() = appContext.resources
    val resources: Resources get() = appContext.resources
    val assetManager: AssetManager get() = appContext.assets
    val sharedDirectory: File by lazy { File(appContext.filesDir, "shared").apply { mkdirs() } }

    // ---- preferences
    @get:JvmName("preferencesValue") val preferences: SharedPreferences get() = settingsPrefs
    fun preferences(): SharedPreferences = settingsPrefs
    val prefs: SharedPreferences get() = settingsPrefs

    // ---- build and device
    val isBoxerBuild: Boolean get() = Companion.isBoxerBuild
    fun isInternalBuild(): Boolean = AppProviders.createClientInfo().isFlipster()
    fun hasInternalPackage(): Boolean = isInternalBuild()
    fun isRestrictedBuild(): Boolean = false
    val isRestrictedMode: Boolean get() = isRestrictedBuild()
    @get:JvmName("versionNameValue") val versionName: String by lazy {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
    }
    @get:JvmName("versionCodeValue") val versionCode: Int by lazy {
        @Suppress("DEPRECATION")
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
    }
    fun getVersionName(): String = versionName
    fun getVersionCode(): Int = versionCode
    val appVersion: String get() = "$versionName ($versionCode)"
    val osVersion: String get() = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"
    val deviceManufacturerModel: String get() = "${Build.MANUFACTURER} ${Build.MODEL}"
    val deviceStats: String get() = "${getScreenWidth()}x${getScreenHeight()},${getDisplayDensity()}"
    val screenInfo: String get() = appResources.configuration.let { "sw${it.smallestScreenWidthDp}dp,${it.densityDpi}dpi" }
    val isSamsungFold: Boolean get() = Build.MANUFACTURER.equals("samsung", true) && Build.MODEL.startsWith("SM-F9")
    val isScreenSizeOk: Boolean get() = appResources.configuration.smallestScreenWidthDp >= 320
    val isTablet: Boolean get() = appResources.configuration.smallestScreenWidthDp >= 600
    @get:JvmName("isNotTabletValue") val isNotTablet: Boolean get() = !isTablet
    fun isNotTablet(): Boolean = !isTablet
    fun shouldUseTabletLayout(): Boolean = isTablet
    fun isFreeFormLayout(): Boolean = isTablet && appResources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    fun getDeviceType(): String = if (isTablet) "aphone-tablet" else "aphone"
    fun getScreenWidth(): Int = appResources.displayMetrics.widthPixels
    fun getScreenHeight(): Int = appResources.displayMetrics.heightPixels
    fun getDisplayDensity(): Float = appResources.displayMetrics.density
    fun prefersShortAnimations(): Boolean =
        Settings.Global.getFloat(appContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) < 1f
    /** The full app lets the user change the item display mode and density; nothing fixes them here. */
    fun isDisplayModeFixed(): Boolean = false
    fun isProminenceOverrideHidden(): Boolean = isDisplayModeFixed()
    /** Search is part of the full app; the partner build has no search screen. */
    fun isSearchEnabled(): Boolean = !isBoxerBuild
    fun parseVersionCode(version: String?): Int =
        version?.split('.', '-', ' ')?.mapNotNull { it.toIntOrNull() }?.fold(0) { acc, part -> acc * 100 + part } ?: 0

    /** A random id of this install, kept in the settings. */
    @get:JvmName("udidValue") val udid: String by lazy {
        preferences.getString("udid", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("udid", it).apply() }
    }
    fun getUdid(): String = udid
    @get:JvmName("tuuidValue") val tuuid: String by lazy {
        preferences.getString("tuuid", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("tuuid", it).apply() }
    }
    fun getTuuid(): String = tuuid
    fun tuuid(): String = tuuid

    // ---- launches
    val launchCount: Int get() = preferences.getInt("launch_count", 0)
    val installedVersion: String? get() = preferences.getString("installed_version", null)
    fun clearInstalledVersion() = preferences.edit().remove("installed_version").apply()
    @get:JvmName("isFirstLaunchValue") val isFirstLaunch: Boolean get() = !preferences.getBoolean("first_launch_done", false)
    fun isFirstLaunch(): Boolean = isFirstLaunch
    fun markFirstLaunchDone() = preferences.edit().putBoolean("first_launch_done", true).apply()
    @get:JvmName("launchTargetValue") val launchTarget: LaunchTarget get() = if (shouldUseTabletLayout()) LaunchTarget.TOC else LaunchTarget.HOME_CAROUSEL
    fun getLaunchTarget(): LaunchTarget = launchTarget
    var navFrom: String? = null
    var currentNavFrom: String?
        get() = navFrom
        set(value) { navFrom = value }
    fun navFrom(): String? = navFrom
    var source: String? = null
    var currentSource: String?
        get() = source
        set(value) { source = value }
    var advertisingIdUnavailable: Boolean = false
    var isBranchEnabled: Boolean = true
    val isTopicLocale: Boolean get() = Locale.getDefault().language == "en"
    var isBoardTuningEnabled: Boolean = true
    @get:JvmName("firstRunSectionsValue") val firstRunSections: MutableSet<FirstRunSection> = LinkedHashSet()
    fun getFirstRunSections(): MutableSet<FirstRunSection> = firstRunSections
    val trendingSearches: MutableList<String> = ArrayList()
    private var savedBundle: Bundle? = null
    fun setBundle(bundle: Bundle?) {
        savedBundle = bundle
    }

    // ---- threads
    private val mainHandler = Handler(Looper.getMainLooper())
    private val background: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "app-background") }
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
    fun runOnUiThread(r: Runnable) = if (isMainThread()) r.run() else { mainHandler.post(r); Unit }
    fun runOnMainThread(r: Runnable) = runOnUiThread(r)
    fun postToMain(f: () -> Unit) { mainHandler.post(f) }
    fun postRunnable(r: Runnable) { mainHandler.post(r) }
    fun postFunction(f: () -> Unit) { mainHandler.post(f) }
    fun postDelayedRunnable(delayMillis: Long, r: Runnable) { mainHandler.postDelayed(r, delayMillis) }
    fun postDelayedRunnable(r: Runnable, delayMillis: Long) { mainHandler.postDelayed(r, delayMillis) }
    fun postDelayedFunction(delayMillis: Long, f: () -> Unit) { mainHandler.postDelayed(f, delayMillis) }
    fun scheduleRunnable(r: Runnable) { background.execute(r) }
    fun scheduleRunnable(delayMillis: Long, r: Runnable) { background.schedule(r, delayMillis, TimeUnit.MILLISECONDS) }
    fun scheduleAction(f: () -> Unit) { background.execute(f) }
    fun runOnBackgroundThread(f: () -> Unit) { background.execute(f) }
    fun runInBackground(f: () -> Unit) { background.execute(f) }

    // ---- network and API clients
    @get:JvmName("networkManagerValue") val networkManager: NetworkMonitor by lazy {
        NetworkMonitor(preferences, { FlipLog.MAIN.info(it) }, interceptors, emptyList(), appContext, 60L)
    }
    fun network(): NetworkMonitor = networkManager
    val apiClient: FlipboardApiClient by lazy { FlipboardApiClient() }
    fun apiClient(): FlipboardApiClient = apiClient
    @get:JvmName("accountServiceValue") val accountService: FlipboardApiClient get() = apiClient
    fun networkClient(): FlipboardApiClient = apiClient
    val flapClient: FlapClient by lazy { FlapClient() }
    val ioHelper: FlapClient get() = flapClient
    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(appContext) }
    fun analytics(): FirebaseAnalytics = analytics
    val firebaseAnalytics: FirebaseAnalytics get() = analytics
    @get:JvmName("crashInfoValue") val crashInfo: CrashInfo = CrashInfo()
    val logger: FlipLog get() = FlipLog.MAIN
    val log: FlipLog get() = FlipLog.MAIN

    // ---- the user
    private var currentUserOrNull: UserSession? = null
    @get:JvmName("currentUserValue")
    var currentUser: UserSession
        get() = currentUserOrNull ?: throw IllegalStateException("the user is loaded when FlipboardManager is made")
        private set(value) {
            currentUserOrNull = value
        }
    fun getCurrentUser(): UserSession = currentUser
    @get:JvmName("userValue") val user: UserSession get() = currentUser
    fun user(): UserSession = currentUser
    val userSession: UserSession get() = currentUser
    fun currentUser(): UserSession = currentUser
    val sections: List<Section> get() = currentUser.sections
    fun hasSection(remoteId: String?): Boolean = currentUser.findSectionById(remoteId) != null
    val isNotLoggedIn: Boolean get() = !currentUser.isLoggedIn
    fun isLoggedIn(): Boolean = currentUser.isLoggedIn
    /** The server's services that the current user has an account on. */
    val servicesWithAccounts: List<ConfigService> get() = configServices.filter { currentUser.hasAccountForService(it.id) }
    private var pendingSync = false
    fun setPendingSync(pending: Boolean) {
        pendingSync = pending
    }
    fun pendingSync(): Boolean = pendingSync
    val timer = Timer("app-timer", true)

    /** Makes [session] the current user (after sign-up or sign-in) and tells the push registrar. */
    fun switchUser(session: UserSession) {
        val old = currentUserOrNull
        userIdentityRepository?.reset()
        preferences.edit().putString("uid", session.userId).apply()
        currentUser = session
        FcmRegistrar.onUserChanged(session, old)
    }

    /** Removes a user's rows from the local tables, for a session that is no longer the current one. */
    fun syncUserTables(session: UserSession) {
        for (table in listOf("sections", "accounts", "userstate", "magazines")) {
            queryTable(table, DeleteUserRowsTask(session, this, table))
        }
    }

    /** Registers the current user for pushes again once its state (which holds the push settings) is loaded. */
    fun applyPushSettings(session: UserSession) {
        if (session === currentUserOrNull) FcmRegistrar.registerCurrentUser()
    }

    /** Starts from a fresh signed-out user (first launch on tablets). */
    fun resetUserData() {
        val old = currentUser
        syncUserTables(old)
        preferences.edit().remove("uid").apply()
        userIdentityRepository?.reset()
        currentUser = UserSession("0")
        FcmRegistrar.onUserChanged(currentUser, old)
    }

    /** Signs the user out of the app: tells the server, forgets the user's local data and opens the app anew. */
    fun logOut(activity: Activity?) {
        if (currentUser.isLoggedIn) {
            apiClient.apiService.logout().subscribeOn(Schedulers.io()).subscribe({}, { FlipLog.MAIN.warn("logout failed: %s", it) })
        }
        resetUserData()
        activity?.let {
            it.startActivity(Intent(it, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            it.finish()
        }
    }
    fun signOut(activity: Activity?) = logOut(activity)
    fun logout(activity: Activity?) = logOut(activity)

    /** Sign-up's last step: saves the new account's name, picture, bio and username on the server and here. */
    fun createAccount(realName: String, imageUrl: String?, bio: String, username: String): Observable<UserInfo> =
        apiClient.apiService.updateAccountProfileDetails(realName, imageUrl, bio, username, username.isBlank())
            .doOnNext { info -> info.myServices?.let { currentUser.syncServices(it) } }

    /** Skips the sign-up screen after first launch when somebody is signed in already. */
    fun shouldSkipLogin(): Boolean = currentUser.isLoggedIn

    /** The account help page (from the server's config), asked for by the current user of this app version. */
    fun getAccountHelpUrl(baseUrl: String?): String = rewriteUrl(if (baseUrl.isNullOrBlank()) ACCOUNT_HELP_URL else baseUrl)
    fun rewriteUrl(url: String?): String {
        val uri = Uri.parse(url ?: return "")
        return uri.buildUpon().appendQueryParameter("userid", currentUser.userId).appendQueryParameter("ver", versionName)
            .build().toString()
    }

    fun getPreferences(): SharedPreferences = preferences
    fun getNetworkManager(): NetworkMonitor = networkManager
    fun getAccountService(): FlipboardApiClient = accountService
    fun getCrashInfo(): CrashInfo = crashInfo
    fun getUser(): UserSession = currentUser
    fun getBoldTypeface(): Typeface = boldTypeface

    /** Signs the app out of one service account (not out of the app) and forgets that account here. */
    fun removeServiceAccount(serviceId: String) {
        flapClient.removeService(currentUser, serviceId, null)
        currentUser.findAccountByService(serviceId)?.let { currentUser.removeAccounts(listOf(it)) }
    }

    /** Saves the user's name, picture, bio and username on the server and takes the answer here. */
    fun updateUserProfile(realName: String?, imageUrl: String?, bio: String?, username: String?): Observable<UserInfo> =
        apiClient.apiService.updateAccountProfileDetails(realName, imageUrl, bio, username, false)
            .doOnNext { info -> info.myServices?.let { currentUser.syncServices(it) } }

    /** The server told the app that this user is gone: start over signed out. */
    fun resetUserByFlap() = resetUserData()

    /** Forgets everything this install stored (settings, database, caches), signs out and restarts the app. */
    fun eraseContentAndSettings(activity: Activity?) {
        resetUserData()
        for (prefs in listOf(settingsPrefs, userSettingsPrefs, noBackupPrefs)) prefs.edit().clear().commit()
        appContext.cacheDir.deleteRecursively()
        sharedDirectory.deleteRecursively()
        AppRestarter.restartApp(activity ?: appContext)
    }

    /**
     * The PIN gate of internal test builds: PINs are handed out to testers by the server and this build holds none,
     * so every PIN is refused.
     */
    fun isPinValid(pin: String?): Boolean = false

    // ---- sections and items
    var currentActivity: Activity? = null
        private set
    fun registerActivity(activity: Activity?) {
        currentActivity = activity
    }
    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity
    }
    fun unregisterActivity(activity: Activity?) {
        if (currentActivity === activity) currentActivity = null
    }
    fun removeRunnable(r: Runnable) {
        mainHandler.removeCallbacks(r)
    }

    /** Fetches the user's account info from the server again. */
    fun refreshUser() = currentUser.refreshUserInfo(null)

    /** Loads the feeds of sections just added to the user's list. */
    fun refreshPotentialSections(sections: List<Section>) {
        FeedUpdater.refreshSections(sections, true, false)
    }

    /** Takes the sidebar (metrics, groups) that came with a section's items. */
    fun updateSidebar(section: Section, items: List<FeedItem>) {
        items.filter { it.isType("sidebar") }.forEach { section.handleSidebarItem(it) }
    }

    /** Commentary (likes, comments, flips) of items, fetched in batches and cached. */
    @get:JvmName("commentaryFetcherValue")
    val commentaryFetcher: FranchiseInfo by lazy { FranchiseInfo() }
    fun getCommentaryFetcher(): FranchiseInfo = commentaryFetcher
    fun fetchCommentary(ids: Collection<String>, onFetched: (CommentaryResult<FeedItem>) -> Unit) = commentaryFetcher.fetch(ids, onFetched)

    /** An intent that shares an invite link to a topic (made by Branch), as a flow of one. */
    suspend fun createTopicInviteIntent(context: Context, topic: BranchTopicInfo): Flow<Intent>? =
        branchProvider?.getBranchDeepLink(context, topic)

    /** The bug reporter's REST client (internal builds). */
    val jiraClient: BugbotServiceProvider by lazy { BugbotServiceProvider() }
    private var currentTouch: Any? = null
    fun setCurrentTouch(touch: Any?) {
        currentTouch = touch
    }
    fun hasTouchActive(): Boolean = currentTouch != null
    fun isSwipeBackEnabled(): Boolean = preferences.getBoolean("pref_key_swipe_back", true)
    fun isShowLessEnabled(): Boolean = true
    fun isFlipUiEnabled(): Boolean = isTablet

    /** Remembers the item the user reads now (for crash reports and view history). */
    fun setViewedItem(section: Section?, item: FeedItem?) {
        crashInfo.lastSectionId = section?.remoteId
        crashInfo.lastItemId = item?.id
        crashInfo.lastItemSourceUrl = item?.sourceURL
    }

    /** Items read but not yet reported to the server, by id; one report runs at a time. */
    val pendingItems: MutableMap<String, FeedItem> = ConcurrentHashMap()
    val markingAsRead = AtomicBoolean()

    fun markItemRead(section: Section?, item: FeedItem?) {
        setViewedItem(section, item)
        item?.id?.let { pendingItems[it] = item }
        if (section != null && pendingItems.isNotEmpty() && markingAsRead.compareAndSet(false, true)) {
            val items = ArrayList(pendingItems.values)
            flapClient.markItemsRead(currentUser, section.remoteId, section.service, items, MarkItemsReadCallback(items, this, section))
        }
    }

    /** Set while a relogin prompt is up, so that a second one is not shown. */
    private var reloginInProgress = false
    fun setBackgroundFlag(flag: Boolean) {
        reloginInProgress = flag
    }
    fun hasRefreshed(): Boolean = reloginInProgress

    /** On wide screens the story screen keeps its like/comment/flip/share buttons together in the middle. */
    fun shouldCenterCoreActions(): Boolean = isTablet

    var sectionPageTemplates: List<SectionPageTemplate> = SectionPageTemplates.templates
    fun findSectionPageTemplate(name: String?): SectionPageTemplate? =
        sectionPageTemplates.firstOrNull { it.name == name } ?: SectionPageTemplates.find(name)

    // ---- the server's services (services.json, loaded by ServiceConfigRegistry)
    val configServices: Collection<ConfigService> get() = ServiceConfigRegistry.servicesById.values
    fun findConfigService(serviceId: String?): ConfigService =
        getConfigService(serviceId) ?: ConfigService().also { it.id = serviceId }
    fun getConfigServiceOrDefault(serviceId: String?): ConfigService = findConfigService(serviceId)
    fun getConfigService(serviceId: String?): ConfigService? = ServiceConfigRegistry.servicesById[serviceId]
    fun getConfigServiceByDomain(domain: String?): ConfigService? =
        if (domain == null) null else ServiceConfigRegistry.servicesByDomain.entries.firstOrNull { domain.endsWith(it.key) }?.value
    fun isServiceKnown(serviceId: String?): Boolean = getConfigService(serviceId) != null
    fun getServiceIcon(serviceId: String?): String? = getConfigService(serviceId)?.icon
    /** Text the server provides for [key] in the current language (dynamicStrings.json), else the key itself. */
    var dynamicStrings: Map<String, Any>? = null
    fun resolveCustomString(key: String?): String? {
        if (key == null) return null
        return dynamicStrings?.get(key) as? String ?: key
    }
    val storageLocations: Map<String, StorageLocation> by lazy {
        mapOf(DYNAMIC_STRINGS to StorageLocation(File(appContext.filesDir, DYNAMIC_STRINGS).apply { mkdirs() }))
    }
    /** Loads a static file of the server (cached) and hands its contents to [listener]. */
    fun loadRemoteFile(fileName: String, listener: ConfigFile.Listener): ConfigFile = ConfigFile.load(fileName, listener)

    // ---- fonts
    private fun font(id: Int, fallback: Typeface): Typeface =
        try { ResourcesCompat.getFont(appContext, id) ?: fallback } catch (e: Resources.NotFoundException) { fallback }
    val regularTypeface: Typeface by lazy { font(R.font.fakt_flipboard_normal, Typeface.DEFAULT) }
    val lightTypeface: Typeface by lazy { font(R.font.fakt_flipboard_light, Typeface.DEFAULT) }
    val mediumTypeface: Typeface by lazy { font(R.font.fakt_flipboard_medium, Typeface.DEFAULT) }
    fun mediumTypeface(): Typeface = mediumTypeface
    @get:JvmName("boldTypefaceValue") val boldTypeface: Typeface by lazy { font(R.font.fakt_flipboard_semi_bold, Typeface.DEFAULT_BOLD) }
    val blackTypeface: Typeface by lazy { font(R.font.fakt_flipboard_con_black, Typeface.DEFAULT_BOLD) }
    val conBoldTypeface: Typeface by lazy { font(R.font.fakt_flipboard_con_bold, Typeface.DEFAULT_BOLD) }
    val boldSerifTypeface: Typeface by lazy { font(R.font.tiempos_text_semibold, Typeface.SERIF) }
    val serifTypeface: Typeface by lazy { font(R.font.tiempos_text_medium, Typeface.SERIF) }
    fun getTypeface(): Typeface = regularTypeface

    /** The app's typeface for a weight name as written in layouts and styles ("normal", "medium", "bold" ...). */
    fun getFontByName(name: String?): Typeface = when (name?.lowercase(Locale.US)) {
        "light" -> lightTypeface
        "medium" -> mediumTypeface
        "bold", "semibold", "semi_bold" -> boldTypeface
        "black", "heavy" -> blackTypeface
        "conbold", "condensed_bold" -> conBoldTypeface
        "serif", "serif_medium" -> serifTypeface
        "boldserif", "serif_bold" -> boldSerifTypeface
        else -> regularTypeface
    }

    fun getFontByWeightAndType(weight: String?, type: String?): Typeface =
        if (type == "serif") (if (weight == "bold" || weight == "semibold") boldSerifTypeface else serifTypeface) else getFontByName(weight)

    // ---- local database (users-v6.db)
    private val databaseHelper by lazy {
        UsersDatabaseHelper(6, "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor BOOL, descriptor BLOB)", appContext)
    }

    /** Runs [handler] against [table] in one transaction, on the caller's thread. */
    fun queryTableInternal(table: String, write: Boolean, handler: DatabaseHandler) {
        val db: SQLiteDatabase = if (write) databaseHelper.writableDatabase else databaseHelper.readableDatabase
        synchronized(databaseHelper) {
            handler.database = db
            handler.table = table
            db.beginTransaction()
            try {
                handler.execute()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                handler.closeCursor()
            }
        }
    }

    fun queryTable(table: String, handler: DatabaseHandler) = queryTableInternal(table, true, handler)

    init {
        currentUser = UserSession(preferences.getString("uid", null) ?: "0")
        scheduleAction(LoadDynamicStringsTask(this, DYNAMIC_STRINGS, false, appContext.assets.open("dynamicStrings.json").use { it.readBytes() }))
    }

    companion object {
        private const val DYNAMIC_STRINGS = "dynamicStrings"
        private const val ACCOUNT_HELP_URL = "https://help.newsreader.example/account"
        private var instanceRef: FlipboardManager? = null

        /** Set for the partner build variant; this build is the full app. */
        @JvmField
        var isBoxerBuild: Boolean = false

        @JvmField
        var debugFlag: Boolean = false

        @get:JvmName("instanceValue")
        @JvmStatic
        val instance: FlipboardManager
            get() = instanceRef ?: throw IllegalStateException("FlipboardManager is made by the Application at start-up")

        @JvmStatic
        fun getInstance(): FlipboardManager = instance

        @JvmStatic
        fun getFlipboardManager(): FlipboardManager = instance

        @JvmStatic
        fun instance(): FlipboardManager = instance

        @JvmStatic
        val shared: FlipboardManager
            get() = instance
    }
}
