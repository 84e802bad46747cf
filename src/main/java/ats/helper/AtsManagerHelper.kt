/*
 * Holds the small runner classes that carry out the manager's background jobs, each started by
 * calling its run method. Envelope retrieval checks the device country, stores the legal rule,
 * checks consent and then picks a lookup path from the identifier's type. Hashed and custom
 * identifiers go to fetchEnvelopesStatic, while an existing envelope is refreshed here and the
 * result is reported through notifyEnvelopeCallbacksStatic. GetEnvelopeForIdentifierCoroutine
 * reads the map keys that those paths build and writes its result into a shared holder.
 */
package ats.helper

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import app.bloomfilter.BloomFilterNetworkProvider as BloomFilterDownloader
import app.bloomfilter.BloomFilterProvider
import app.bloomfilter.BloomFilterRepository
import callback.BloomFilterCallback
import callback.DefaultCallback
import callback.EnvelopeCallback
import callback.InitCallback
import com.selmemex.ats.database.EnvelopeDao
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.SdkStatus
import app.envelope.EnvelopeManager
import app.envelope.EnvelopeProvider
import app.geolocation.GeolocationFetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.ApiClient
import preferences.ConsentStorage
import service.EnvelopeService
import storage.ConfigurationStorage
import selmemex.ats.TestModeBloomFilterProvider as TestBloomFilterProvider
import selmemex.ats.TestModeConfigurationProvider as TestConfigurationProvider
import selmemex.ats.TestModeConfigurationStorage as TestConfigurationStorage
import selmemex.ats.EnvelopeProvider as TestEnvelopeNetwork
import selmemex.ats.TestModeDatabaseStorage as TestEnvelopeService
import selmemex.ats.GeolocationStorage as TestGeolocationFetcher
import app.util3.ConsentChecker
import app.util3.ConsentRecord
import app.util3.ConsentConstants as Constants
import app.util3.NetworkChecker
import app.util3.RemoteLogHandler
import app.util3.logDebug
import app.util3.logError
import app.util3.logInfo
import app.util3.logWarning
import java.io.File
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.Delegates
import androidx.lifecycle.ProcessLifecycleOwner
import com.selmemex.ats.model.LRCustomIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREnvelopeIdentifier
import com.selmemex.ats.model.LRPhoneIdentifier
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

@SuppressLint("StaticFieldLeak")
object AtsManagerHelper {
    var appContext: Context?
    internal var configuration: LRAtsConfiguration?
    internal var deviceStorage: ConfigurationStorage?
    internal var configurationService: ConfigurationProvider?
    internal var bloomFilterManager: EnvelopeProvider?
    private var envelopeService: EnvelopeService?
    private var preferencesStore: ConsentStorage?
    internal var geolocationService: GeolocationFetcher?
    private var consentProvider: ConsentChecker?
    private var consentStore: ConsentRecord?
    internal var database: EnvelopeDao?
    internal var dealService: BloomFilterProvider?
    internal var networkMonitor: NetworkChecker?
    internal var legalRule: LegalRule?
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    // Coroutine jobs
    internal var initializeJob: Job? = null
    private var syncJob: Job? = null
    private var bloomFilterJob: Job? = null
    private var dataJob: Job? = null
    private var envelopeJob: Job? = null
    private var identifierJob: Job? = null

    var optedOut: Boolean = false
    internal var isDisabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            if (newValue) {
                status = SdkStatus.DISABLED
                logEvent(LREvent.DISABLED)
                cancelJobs()
                logWarning(this, "SDK has been disabled")
            } else {
                status = SdkStatus.NOT_INITIALIZED
                logWarning(
                    this,
                    "SDK has been enabled. Please initialize it in order to start using it again."
                )
            }
        }
    }
    var debugLogging: Boolean = false

    internal var bloomFilterStatus: BloomFilterSyncStatus?
    internal var dealIdStatus: DealIDStatus?
    var status: SdkStatus = SdkStatus.NOT_INITIALIZED
        internal set
    internal val callbackHolder = CallbackHolder()
    internal val defaultCallback: DefaultCallback? = null

    private val bloomFilterCallbacks: MutableList<BloomFilterCallback?> = ArrayList()
    private val initCallbacks: MutableList<InitCallback> = ArrayList()
    private val envelopeRequestsOnHold = ConcurrentHashMap<LRIdentifierData, ArrayList<EnvelopeCallback>>()
    private val listenerMap: HashMap<String, ArrayList<Any>> = HashMap()

    init {
        appContext = null
        configuration = null
        deviceStorage = null
        configurationService = null
        bloomFilterManager = null
        envelopeService = null
        preferencesStore = null
        geolocationService = null
        consentProvider = null
        consentStore = null
        database = null
        dealService = null
        networkMonitor = null
        legalRule = null
        bloomFilterStatus = null
        dealIdStatus = null
    }

    /**
     * Returns <b>true</b>, unless a configuration outside of test mode is set and its placement is approved.
     *
     * @return <b>true</b>, if there is no approved placement outside of test mode
     */
    internal fun needsPlacementApproval(): Boolean {
        return this.configuration?.isTestMode != false || this.configurationService?.configuration?.isPlacementApproved != true
    }

    internal fun launchBloomSync() {
        bloomFilterJob = CoroutineScope(Dispatchers.Default).launch(block = LoadSdkCoroutine())
    }

    internal suspend fun needToRefreshBloomFilters(): Boolean {
        if (!hasApiKey() && needsPlacementApproval().not()) {
            return false
        } else {
            dealService?.getActiveDealIds()
            bloomFilterStatus = this.dealService
                ?.getSyncStatus(this.networkMonitor?.isConnected() == false)
        }

        return bloomFilterStatus != BloomFilterSyncStatus.FULL
    }

    private fun failBloomFilterSync(message: String, callback: BloomFilterCallback?) {
        bloomFilterStatus = BloomFilterSyncStatus.ERROR
        logError(this, message)
        callback?.onComplete(null, LRAtsException(message))
    }

    private fun hasUsp1Consent(): Boolean {
        legalRule = LegalRule.USP1
        return consentProvider?.checkUsp1Consent(
            preferencesStore?.ccpaString
        ) ?: false
    }

    private fun hasGdprConsent(): Boolean {
        return consentProvider?.checkVendorPurposeConsent(
            preferencesStore?.vendorConsentString,
            preferencesStore?.purposeConsentString
        ) ?: false
    }

    private fun getGppConsentValue(): Boolean? {
        return consentProvider?.getGppConsent(
            this.geolocationService?.geolocation
        )
    }

    private fun onUserConsentChanged() {
        launchReset()
        configuration?.let { initialize(it, ::noOpCallback) }
        logDebug(this, "User consent has been changed. SDK is automatically reinitialized.")
    }

    private fun noOpCallback(b: Boolean, e: LRAtsException?) {}

    internal fun resetFields() {
        dealService = null
        envelopeService = null
        bloomFilterManager = null
        configurationService = null
        geolocationService = null
        consentProvider = null
        consentStore = null
        database = null
        networkMonitor = null
        deviceStorage = null
        preferencesStore = null
    }

    internal fun markReady() {
        status = SdkStatus.READY
        logDebug(this, "SDK status: $status")
        logEvent(LREvent.READY)
        notifyInitCallbacks(true, null)
    }

    internal fun cancelJobs() {
        bloomFilterJob?.cancel()
        syncJob?.cancel()
        envelopeJob?.cancel()
        dataJob?.cancel()
        identifierJob?.cancel()
    }

    internal suspend fun checkIfCountryIsAtsEnabled(): Boolean {
        if (this.configuration?.isTestMode == true) return true

        val atsCountries = this.configurationService?.configuration?.atsEnabledCountries
        logDebug(this, "ATS enabled countries are: $atsCountries")

        if (this.configuration?.isTestMode == false &&
            NetworkChecker(appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?).isConnected().not()
        ) {
            throw IllegalArgumentException(
                "Device is in offline mode. Unable to determine if device country is enabled in ATS placement."
            )
        }

        val country = geolocationService?.fetchGeolocation()
        logDebug(this, "User country is: $country")

        return atsCountries != null && atsCountries.contains(country?.country)
    }

    internal suspend fun checkIfDealIdStatusChanged(): DealIDStatus {
        val localDealIdStatus = this.dealService?.getDealIDStatus(this.networkMonitor?.isConnected() == false)
            ?: DealIDStatus.ERROR
        when (localDealIdStatus) {
            DealIDStatus.FULL -> {
                bloomFilterStatus = BloomFilterSyncStatus.FULL
                logEvent(LREvent.SYNC_FULL)
            }

            DealIDStatus.PARTIAL -> {
                bloomFilterStatus = BloomFilterSyncStatus.PARTIAL
                logEvent(LREvent.SYNC_PARTIAL)
            }

            DealIDStatus.OFFLINE -> {
                bloomFilterStatus = BloomFilterSyncStatus.ERROR
                notifyBloomFilterCallbacks(
                    null,
                    LRAtsException("Failed to sync bloom filters. No internet connection."))
                logEvent(LREvent.SYNC_ERROR)
            }

            else -> {
                bloomFilterStatus = BloomFilterSyncStatus.ERROR
                notifyBloomFilterCallbacks(
                    null,
                    LRAtsException("Unable to sync bloom filters. Error occurred.")
                )
                logEvent(LREvent.SYNC_ERROR)
            }
        }
        return localDealIdStatus
    }

    internal fun determineLegalRule(): LegalRule {
        if (configurationService?.configuration?.geoTargeting?.gdpr?.allCountries == true) {
            return LegalRule.GDPR
        } else if (configurationService?.configuration?.geoTargeting?.gdpr?.allCountries == false
            && isInRegion(true)
        ) {
            return LegalRule.GDPR
        } else if (optedOut) {
            return LegalRule.NONE
        } else if (isUsCountry()) {
            return LegalRule.GPP
        } else if (configurationService?.configuration?.geoTargeting?.ccpa?.allCountries == true) {
            return LegalRule.USP1
        } else if (configurationService?.configuration?.geoTargeting?.ccpa?.allCountries == false
            && isInRegion(false)
        ) {
            return LegalRule.USP1
        }
        return LegalRule.NONE
    }

    internal fun launchCleanup() {
        CoroutineScope(Dispatchers.Default).launch(block = CleanupCoroutine())
    }

    internal suspend fun deleteSDKData() {
        appContext?.let {
            val storage = ConfigurationStorage(appContext!!)
            val pref = PreferenceManager.getDefaultSharedPreferences(appContext!!)
            val encryptedPrefs = appContext!!.applicationContext?.getSharedPreferences(
                "com.selmemex.ats.preferences", Context.MODE_PRIVATE
            )
            val store = ConsentStorage(
                preferences = pref, encryptedPreferences = encryptedPrefs
            )
            val db = EnvelopeDao(appContext!!, false)

            // Delete Preferences
            Constants.ConfigKey.values().forEach {
                store.removeKey(it.value)
            }

            // Delete Configuration
            storage.deleteFile(appContext!!.filesDir?.absolutePath?.let { path -> "$path/ats_on_device_selmemex.json/" })

            // Delete Bloom Filters
            storage.deleteDirectory("${appContext!!.filesDir?.absolutePath}/bloom_filters/")

            // Delete Logs
            storage.deleteDirectory("${appContext!!.filesDir?.absolutePath}/logs/")

            // Delete from database
            db.deleteAllEnvelopes()
            db.deleteAllBloomFilters()
            db.deleteAllLogs()
            db.clearDatabase()
        }
    }

    private fun reportError(exception: LRAtsException) {
        logError(this, exception.message)
        CoroutineScope(Dispatchers.Default).launch(block = ReportErrorCoroutine(exception))
    }

    internal fun logEvent(event: LREvent) {
        CoroutineScope(Dispatchers.Default).launch(block = LogEventCoroutine(event))
    }

    internal fun notifyEnvelopeCallbacks(envelope: Envelope?, exception: LRAtsException?, identifier: LRIdentifierData) {
        synchronized(envelopeRequestsOnHold) {
            val callbacks = this.envelopeRequestsOnHold[identifier]
            this.envelopeRequestsOnHold.remove(identifier)
            callbacks?.forEach {
                it.onComplete(envelope, exception)
                if (configurationService?.configuration?.isPlacementApproved == false) {
                    logWarning(this, "Placement is not approved yet. Returned envelope is not functional and it's for test purposes only.")
                }
            }
        }
    }

    internal fun notifyInitCallbacks(b: Boolean, e: LRAtsException?) {
        val callbacks = synchronized(this.initCallbacks) {
            ArrayList(this.initCallbacks).also { this.initCallbacks.clear() }
        }
        callbacks.forEach {
            it.onComplete(b, e)
        }
    }

    internal fun notifyBloomFilterCallbacks(s: BloomFilterSyncStatus?, e: LRAtsException?) {
        val safeCopy = ArrayList(this.bloomFilterCallbacks) // Make a safe copy
        this.bloomFilterCallbacks.clear()
        safeCopy.forEach {
            it?.onComplete(s, e)
        }
    }

    internal suspend fun fetchConfiguration() {
        if (this.configuration?.configurationId.isNullOrEmpty()) {
            val e = "No appId provided!"
            this.reportError(LRAtsException(e))
            throw IllegalArgumentException(e)
        }

        if (this.configurationService?.fetchConfiguration() != true && isConfigurationStale()) {
            val e = "Failed to validate. Provide valid appId!"
            this.reportError(LRAtsException(e))
            throw IllegalArgumentException(e)
        }

        logDebug(this, "Configuration loaded.")

        this.preferencesStore?.lastUpdated = Calendar.getInstance().time.time.toString()

        RemoteLogHandler.setVerboseLogging(configurationService?.configuration?.isLoggingEnabled == true)
    }

    private fun registerEnvelopeCallback(identifier: LRIdentifierData, callback: EnvelopeCallback): Boolean {
        synchronized(this.envelopeRequestsOnHold) {
            val key = this.envelopeRequestsOnHold.keys.firstOrNull { it == identifier }
            return if (key != null) {
                this.envelopeRequestsOnHold[key]?.add(callback)
                logWarning(this, "Fetching envelope already in progress.")
                true
            } else {
                this.envelopeRequestsOnHold[identifier] = arrayListOf(callback)
                false
            }
        }
    }

    internal fun fetchEnvelopes(
        identifiers: HashMap<String, String>,
        iterator: Int,
        identifier: LRIdentifierData
    ) {
        if (identifiers.isEmpty()) {
            val e = "All identifiers provided are null or empty"
            logError(this, e)
            this.notifyEnvelopeCallbacks(null, LRAtsException(e), identifier)
            return
        }

        this.envelopeJob = CoroutineScope(Dispatchers.Default).launch(
            block = FetchEnvelopeCoroutine(identifier, identifiers, iterator)
        )
    }

    internal fun launchInitialFetch() {
        CoroutineScope(Dispatchers.Default).launch(block = InitialFetchCoroutine())
    }

    private fun isUsCountry(): Boolean {
        val country = this.geolocationService?.geolocation?.country
        return country.equals("US") && hasConsentString()
    }

    private fun isInRegion(isGdpr: Boolean): Boolean {
        logDebug(this, "Your country and region is: " + this.geolocationService?.geolocation)
        val geoTargeting =
            if (isGdpr) this.configurationService?.configuration?.geoTargeting?.gdpr else this.configurationService?.configuration?.geoTargeting?.ccpa
        geoTargeting?.countries?.let {
            return it.contains(this.geolocationService?.geolocation?.country)
        }
        return false
    }

    internal fun checkConsentFor(rule: LegalRule): Boolean {
        logDebug(this, "Checking consent for ${rule.logMessage}...")
        if (this.configuration?.isTestMode == true) return true
        return when (rule) {
            LegalRule.NONE -> !optedOut
            LegalRule.GDPR -> hasGdprConsent()
            LegalRule.USP1 -> hasUsp1Consent()
            LegalRule.GPP -> getGppConsentValue() ?: hasUsp1Consent()
        }
    }

    internal fun registerPreferenceListener() {
        preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key -> onPreferenceChanged(prefs, key) }
        preferenceListener?.let {
            appContext?.let { context ->
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                sharedPreferences?.registerOnSharedPreferenceChangeListener(it)
            }
        }
    }

    internal fun initNetworkServices() {
        if (this.dealService == null) {
            try {
                var downloader: BloomFilterDownloader? = null
                appContext?.let {
                    downloader = BloomFilterDownloader(
                        this.configurationService,
                        this.configuration,
                        ApiClient("https://api-prod.launch.selmemex.com/bloom-filters-mobile/"),
                        appContext!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager,
                        appContext!!.contentResolver,
                        File("${appContext!!.filesDir?.absolutePath}/bloom_filters/")
                    )
                }

                if (configurationService?.configuration?.isPlacementApproved == false) {
                    dealService = TestBloomFilterProvider(
                        downloader,
                        BloomFilterRepository(database),
                        deviceStorage
                    )
                } else {
                    dealService = BloomFilterProvider(
                        downloader,
                        BloomFilterRepository(database),
                        deviceStorage
                    )
                    if (hasApiKey().not()) {
                        logWarning(this, "Api key is missing, deal services will not be available.")
                    }
                }
            } catch (e: NullPointerException) {
                e.localizedMessage?.let { reportError(LRAtsException(it)) }
            }
        }

        if (this.envelopeService == null) {
            if (configurationService?.configuration?.isPlacementApproved == false) {
                this.envelopeService = TestEnvelopeService(database)
            } else {
                this.envelopeService = EnvelopeService(database)
            }
        }
    }

    internal fun initBloomFilterManager() {
        bloomFilterManager?.let {
            if (it.networkProvider == null) {
                val network: EnvelopeManager
                if (configurationService?.configuration?.isPlacementApproved == false) {
                    logWarning(this, "Placement is still not approved. All output generated by the SDK will be based on mocked data and should be used only for testing purposes.")
                    network = TestEnvelopeNetwork(
                        ApiClient("https://api.rlcdn.com/api/"),
                        configurationService,
                        consentStore
                    )
                } else {
                    network = EnvelopeManager(
                        ApiClient("https://api.rlcdn.com/api/"),
                        configurationService,
                        consentStore
                    )
                }
                it.networkProvider = network
            }
        }
    }

    internal fun setupLogging() {
        RemoteLogHandler.setFileLoggingEnabled(configuration?.logToFileEnabled)
        try {
            RemoteLogHandler.setLogDir(File("${appContext?.filesDir?.absolutePath}/logs/"))
        } catch (e: NullPointerException) {
            e.localizedMessage?.let { reportError(LRAtsException(it)) }
        }
        if (configuration?.logToFileEnabled == true) {
            logWarning(
                this,
                "Logging is enabled. Location of the log files is ${appContext?.filesDir?.absolutePath}/logs/"
            )
        } else {
            CoroutineScope(Dispatchers.IO).launch(block = SetupLoggingCoroutine())
        }
    }

    fun launchReset() {
        initializeJob = CoroutineScope(Dispatchers.IO).launch(block = ResetSdkCoroutine())
    }

    internal fun initializeServices(configuration: LRAtsConfiguration) {
        // Context is required for file storage, preferences and system services.
        if (appContext == null) {
            this.reportError(LRAtsException("Application context is not available"))
            this.resetFields()
            return
        }

        // Determines whether the system is running in test mode, which may affect feature behavior or data handling.
        val testEnabled = configuration.isTestMode

        val apiClient = ApiClient("https://atsod.launch.selmemex.com/" + configuration.configurationId + "/")

        val pref = PreferenceManager.getDefaultSharedPreferences(appContext!!)
        val encryptedPrefs = appContext!!.applicationContext?.getSharedPreferences(
            "com.selmemex.ats.preferences", Context.MODE_PRIVATE
        )
        preferencesStore = ConsentStorage(
            preferences = pref, encryptedPreferences = encryptedPrefs
        )
        deviceStorage = if (testEnabled) TestConfigurationStorage(appContext!!) else ConfigurationStorage(appContext!!)
        configurationService = if (testEnabled) {
            TestConfigurationProvider(apiClient, deviceStorage, preferencesStore)
        } else {
            ConfigurationProvider(apiClient, deviceStorage, preferencesStore)
        }
        geolocationService = if (testEnabled) {
            TestGeolocationFetcher(ApiClient("https://geo.privacymanager.io"))
        } else {
            GeolocationFetcher(ApiClient("https://geo.privacymanager.io"))
        }
        consentProvider = ConsentChecker(
            preferencesStore?.ccpaString,
            preferencesStore?.purposeConsentString,
            preferencesStore?.vendorConsentString,
            preferencesStore?.gppString,
            preferencesStore
        )
        consentStore = ConsentRecord(preferencesStore)

        val envelopeNetwork = if (testEnabled) {
            TestEnvelopeNetwork(ApiClient("https://api.rlcdn.com/api/"), configurationService, consentStore)
        } else {
            null
        }
        val downloader = BloomFilterDownloader(
            configurationService,
            configuration,
            ApiClient("https://api-prod.launch.selmemex.com/bloom-filters-mobile/"),
            appContext!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager,
            appContext!!.contentResolver,
            File("${appContext!!.filesDir?.absolutePath}/bloom_filters/")
        )
        database = EnvelopeDao(appContext!!, testEnabled)
        dealService = if (testEnabled) {
            TestBloomFilterProvider(downloader, BloomFilterRepository(database), deviceStorage)
        } else {
            null
        }
        envelopeService = if (testEnabled) TestEnvelopeService(database) else null
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        networkMonitor = NetworkChecker(cm)
        bloomFilterManager = EnvelopeProvider(envelopeNetwork, database, configurationService)
    }

    internal fun hasApiKey(): Boolean = configuration?.apiKey.isNullOrEmpty().not()

    private fun hasConsentString(): Boolean {
        val encoded = this.preferencesStore?.gppString
        return if (encoded != null) !encoded.isBlank() else false
    }

    private fun isConfigurationStale(): Boolean {
        val oldLastUpdate = this.preferencesStore?.lastUpdated
        if (oldLastUpdate.isNullOrEmpty()) return true
        val week = 1000 * 60 * 60 * 24 * 14 // 2 weeks
        val now = Calendar.getInstance().time.time
        return now - oldLastUpdate.toLong() > week
    }

    private fun hasConsentForKey(key: String?): Boolean = when (key) {
        Constants.IabKey.IAB_CCPA_KEY.value -> this.consentProvider?.ccpaChanged(this.preferencesStore?.ccpaString) ?: false
        Constants.IabKey.IABTCF_VENDOR_CONSENTS_KEY.value, Constants.IabKey.IABTCF_PURPOSE_CONSENTS_KEY.value -> this
            .consentProvider?.vendorPurposeChanged(
                this.preferencesStore?.vendorConsentString,
                this.preferencesStore?.purposeConsentString
            ) ?: false

        Constants.IabKey.IABGPP_STRING_KEY.value -> this.consentProvider?.gppChanged(this.preferencesStore?.gppString) ?: false
        else -> false
    }

    private fun onPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (key in Constants.consentKeys) {
            if (hasConsentForKey(key)) {
                onUserConsentChanged()
            }
        }
    }

    fun initialize(lrConfiguration: LRAtsConfiguration, lrCompletionHandlerCallback: InitCallback) {
        when (status) {
            SdkStatus.LOADING -> {
                if (lrConfiguration == this.configuration) {
                    logWarning(this, "SDK is already loading...")
                    synchronized(this.initCallbacks) { this.initCallbacks.add(lrCompletionHandlerCallback) }
                } else {
                    val e =
                        "Initialization is not possible because SDK is already loading with a different configuration."
                    logError(this, e)
                    lrCompletionHandlerCallback.onComplete(false, LRAtsException(e))
                }
            }

            SdkStatus.READY -> {
                if (lrConfiguration == this.configuration) {
                    logInfo(this, "SDK is already initialized.")
                    lrCompletionHandlerCallback.onComplete(true, null)
                } else {
                    val e =
                        "Initialization is not possible because SDK is already initialized with a different configuration. Please reset SDK and initialize it again."
                    this.reportError(LRAtsException(e))
                    lrCompletionHandlerCallback.onComplete(false, LRAtsException(e))
                }
            }

            SdkStatus.DISABLED -> {
                val e = "Initialization is not possible, because SDK is disabled."
                lrCompletionHandlerCallback.onComplete(false, LRAtsException(e))
                logError(this, e)
                cancelJobs()
            }

            SdkStatus.NOT_INITIALIZED, SdkStatus.ERROR -> {
                status = SdkStatus.LOADING
                synchronized(this.initCallbacks) { this.initCallbacks.add(lrCompletionHandlerCallback) }
                CoroutineScope(Dispatchers.IO).launch {
                    this@AtsManagerHelper.initializeJob?.join()
                    this@AtsManagerHelper.configuration = lrConfiguration
                    initializeServices(lrConfiguration)
                    RemoteLogHandler.install()
                    setupLogging()
                    registerPreferenceListener()
                    launchCleanup()
                    launchBloomSync()
                    launchInitialFetch()
                }
            }

            else -> {}
        }
    }

    internal fun getEnvelope(id: LRIdentifierData, callback: EnvelopeCallback) {
        val isPending = this.registerEnvelopeCallback(id, callback)
        if (isPending) return

        if (status != SdkStatus.READY) {
            val e = "Unable to get the envelope for identifier. SDK is not initialized."
            logError(this, e)
            this.notifyEnvelopeCallbacks(null, LRAtsException(e), id)
            return
        }

        val idValidationResult = id.isValid()
        if (idValidationResult.isValid.not()) {
            logError(this, idValidationResult.error?.message)
            this.notifyEnvelopeCallbacks(null, idValidationResult.error, id)
            return
        }

        identifierJob = CoroutineScope(Dispatchers.Default).launch { GetEnvelopeCoroutine(id).run() }
    }

    internal fun syncBloomFilters(lrAtsCallback: BloomFilterCallback?) {
        if (status != SdkStatus.READY) {
            val e = "Unable to sync bloom filters. SDK is not initialized."
            this@AtsManagerHelper.failBloomFilterSync(e, lrAtsCallback)
            return
        }

        if (hasApiKey().not() && needsPlacementApproval().not()) {
            val e = "Unable to sync bloom filters. Api key is missing."
            this.failBloomFilterSync(e, lrAtsCallback)
            return
        }

        if (this@AtsManagerHelper.bloomFilterCallbacks.size >= 1) {
            this.bloomFilterCallbacks.add(lrAtsCallback)
            logWarning(this, "Unable to sync bloom filters, because syncing is still in progress.")
        } else {
            this.bloomFilterCallbacks.add(lrAtsCallback)
            syncJob = CoroutineScope(Dispatchers.Default).launch(block = SyncBloomFiltersCoroutine(lrAtsCallback))
        }
    }

    fun isAppInForeground(): Boolean = callbackHolder.isInForeground

    fun getSdkVersion(): String {
        logDebug(this, "SDK version: 2.4.0")
        return "2.4.0"
    }


    class AddLifecycleListenerCoroutine {
        fun run() {
            // The observer from getCallbackHolder is removed before it is added, so repeated calls
            // leave one registration rather than stacking duplicates.
            ProcessLifecycleOwner.get().let { lifecycleOwner ->
                getCallbackHolder().let { lifecycleObserver ->
                    lifecycleOwner.lifecycle.run {
                        removeObserver(lifecycleObserver) // We want only 1 (one) instance of observer
                        addObserver(lifecycleObserver)
                    }
                }
            }
        }
    }

    class DispatchEventCoroutine(private val event: LREvent) {
        fun run() {
            getAtsBroadcastManager()?.sendEvent(event)
        }
    }

    class DispatchErrorCoroutine(private val exception: LRAtsException?) {
        fun run() {
            getAtsBroadcastManager()?.sendError(exception)
        }
    }

    class GetEnvelopeCoroutine(private val data: LRIdentifierData?) {
        suspend fun run() {
            withContext(Dispatchers.IO) {
                // The IO scope is handed to the inner runner and used only as the logging context.
                GetEnvelopeInnerCoroutine(this, data).run()
            }
        }

        class GetEnvelopeInnerCoroutine(private val scope: CoroutineScope, private val data: LRIdentifierData?) {
            suspend fun run() {
                try {
                    var envelope: Envelope? = null
                    // Check if device's country is allowed
                    checkCountryEnabled().takeIf { it }
                        ?: throw IllegalArgumentException("Device country is not enabled in ATS placement.")

                    // Store the legal rule before we check if the consent is present.
                    val legalRule = getLegalRuleStatic()
                    // The rule is stored before the consent check so that the later getLegalRule
                    // calls in both lookup paths read this value, even if consent then fails.
                    setLegalRule(legalRule)

                    // Check if there is some consent provided for the legal rule
                    checkConsent(legalRule).let { present ->
                        logDebug(scope, "Consent present: $present")
                        if (!present) {
                            throw IllegalArgumentException("No consent provided by user!")
                        }

                        // Email, phone and custom identifiers return after fetchEnvelopesStatic,
                        // so the notification below only runs for an envelope identifier; null or
                        // any other type returns without notifying anyone.
                        when(data) {
                            is LREmailIdentifier -> {
                                // Empty hashes become null, so an empty string is treated the same
                                // as a missing hash; for example, sha1 "" with sha256 "ab" puts
                                // null under "SHA-1" and "ab" under "SHA-256".
                                val sha1 = data.sha1?.takeIf { it.isNotEmpty() }
                                val sha256 = data.sha256?.takeIf { it.isNotEmpty() }
                                val md5 = data.md5?.takeIf { it.isNotEmpty() }
                                // The map keys must match the keys that
                                // GetEnvelopeForIdentifierCoroutine reads, and the integer is
                                // passed through as identifierType.
                                fetchEnvelopesStatic(hashMapOf<String, String?>().apply {
                                    put("SHA-1", sha1)
                                    put("SHA-256", sha256)
                                    put("MD5", md5)
                                }, 4, data)
                                return
                            }
                            is LRPhoneIdentifier -> {
                                // Unlike the email path, the phone SHA-1 value is not filtered, so
                                // an empty string is passed on as it is.
                                fetchEnvelopesStatic(hashMapOf<String, String?>().apply {
                                    put("SHA-1", data.sha1)
                                }, 11, data)
                                return
                            }
                            is LRCustomIdentifier -> {
                                fetchEnvelopesStatic(hashMapOf<String, String?>().apply {
                                    put("CustomId", data.customId)
                                }, 15, data)
                                return
                            }
                            is LREnvelopeIdentifier -> {
                                // The identifier already holds an envelope; refresh it.
                                envelope = getBloomFilterManager()?.refreshEnvelope(
                                    Envelope(data.envelope), getLegalRule(), getGeolocationService()?.geolocation,
                                    "//${getContext()?.packageName.orEmpty()}"
                                )
                            }
                            else -> return
                        }

                        // Notify all the callbacks about the result
                        if (envelope != null) {
                            // The envelope is null when the bloom filter manager is missing or the
                            // refresh returns null, and that case takes the error branch.
                            notifyEnvelopeCallbacksStatic(envelope, null, data)
                        } else {
                            notifyEnvelopeCallbacksStatic(
                                null,
                                LRAtsException("Unable to get the envelope for identifier."),
                                data
                            )
                        }
                    }
                } catch (ex: CancellationException) {
                    // This must be caught before Exception, because CancellationException would
                    // otherwise match that clause; a cancelled lookup is only logged and reaches
                    // no callback.
                    logDebug(scope, "Consent check has been canceled.")
                } catch (ex: IllegalArgumentException) {
                    // This catches the country and consent rejections thrown above, and their
                    // message becomes the error text that callbacks receive.
                    logError(scope, ex.localizedMessage)
                    notifyEnvelopeCallbacksStatic(
                        null,
                        LRAtsException(
                            ex.localizedMessage ?: "Unknown error occurred!"
                        ),
                        data
                    )
                } catch (ex: Exception) {
                    // Any other failure, including one from fetchEnvelopesStatic, is reported the
                    // same way, with a fallback message when the exception has none.
                    logError(scope, ex.localizedMessage)
                    notifyEnvelopeCallbacksStatic(
                        null,
                        LRAtsException(
                            ex.localizedMessage ?: "Unknown error occurred!"
                        ),
                        data
                    )
                }
            }
        }
    }

    class DeleteAllIdentifiersCoroutine {
        suspend fun run() {
            withContext(Dispatchers.IO) {
                DeleteAllIdentifiersDbCoroutine().run()
            }
        }

        class DeleteAllIdentifiersDbCoroutine {
            suspend fun run() {
                // If no database is available, nothing is deleted and nothing is reported.
                getDatabase()?.let {
                    it.deleteAll()
                }
            }
        }
    }

    /**
     * The result is written into holder rather than returned, so the caller reads holder.element
     * after run completes.
     */
    class GetEnvelopeForIdentifierCoroutine(
        private val holder: Ref.ObjectRef<Envelope?>,
        private val map: HashMap<String, String?>,
        private val identifierType: Int
    ) {
        suspend fun run() {
            // Keys missing from the map come back as null, so a phone map that holds only "SHA-1"
            // passes null for SHA-256, MD5 and CustomId.
            holder.element = getBloomFilterManager()?.resolveEnvelope(
                    map.get("SHA-1"), map.get("SHA-256"),
                    map.get("MD5"), map.get("CustomId"), identifierType,
                    getLegalRule(), getGeolocationService()?.geolocation,
                    "//${getContext()?.packageName.orEmpty()}"
                )
        }
    }
}
