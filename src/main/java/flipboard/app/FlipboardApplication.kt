package flipboard.app

import android.app.Application
import app.ads2.AdjustTracker
import app.ads2.HelpshiftSupport
import app.ads2.UserCommsManager
import app.ads2.logException
import ats.helper.AtsEnvelopeSource
import app.di.AppComponent
import app.di.AppSingletonComponent
import app.experiments.ExperimentsManager
import app.experiments.RemoteConfigFlags
import app.usage.AppUsageManager
import app.util.functional.ComponentApplication
import com.google.firebase.FirebaseApp
import flipboard.core.R
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManager
import flipboard.ads.OmidAdManager
import flipboard.service.AdvertisingIdTracker
import flipboard.service.ConfigSettingStore
import flipboard.service.ContentGuideStore
import flipboard.service.FlipboardManager
import flipboard.service.InstallReferrerTracker
import flipboard.service.ServiceConfigRegistry
import flipboard.service.settingsPrefs
import flipboard.util.LauncherIconManager
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import push.FcmRegistrar

/**
 * The Application that the manifest names: builds the app's component (app/di/AppComponent.java), which injects
 * FlipboardManager and the start-up hooks into it, and starts the services that the rest of the app expects to run.
 */
open class FlipboardApplication : Application(), GeneratedComponentManager<Any>, ComponentApplication<Any> {
    lateinit var flipboardManager: FlipboardManager
    lateinit var appInitializer: (Application, String) -> Unit
    lateinit var startupConfig: (Application) -> Unit

    val component: AppSingletonComponent by lazy {
        AppComponent.builder().applicationModule(ApplicationContextModule(this)).build()
    }

    override fun generatedComponent(): Any = component

    override fun get(): Any = component

    override fun onCreate() {
        super.onCreate()
        // An error that a disposed Rx chain can no longer deliver (an ad request cancelled while the server's "no ad"
        // is on its way) is reported, not a crash; any other error still goes to the thread's uncaught handler.
        RxJavaPlugins.setErrorHandler { e ->
            if (e is UndeliverableException) logException(e.cause ?: e, "undeliverable Rx error")
            else Thread.currentThread().let { it.uncaughtExceptionHandler?.uncaughtException(it, e) }
        }
        // the app's Firebase project (res/values/firebase.xml): analytics, crash reports, remote config, push
        FirebaseApp.initializeApp(this)
        component.inject(this)
        appInitializer(this, getString(R.string.app_center_app_secret))
        startupConfig(this)

        ConfigSettingStore.load()
        UserCommsManager.loadItems(this)
        UserCommsManager.fetchUserComms()
        AppUsageManager(this, flipboardManager.networkManager.client)
        ExperimentsManager.loadExperiments(settingsPrefs)
        RemoteConfigFlags.fetchRemoteConfig()
        InstallReferrerTracker.trackInstallReferrer(this)
        AdjustTracker.initialize(this, getString(R.string.adjust_app_token))
        HelpshiftSupport.initialize(this)
        LauncherIconManager.refreshLauncherIcon()
        OmidAdManager.initialize(this, flipboardManager.versionName, false) { t, message -> logException(t, message) }
        ContentGuideStore.fetchContentGuide().subscribe({}, { logException(it, "content guide") })
        ServiceConfigRegistry.servicesById // loads services.json
        flipboardManager.scheduleAction(AdvertisingIdTracker("launch", flipboardManager))
        FcmRegistrar.registerCurrentUser()
        AtsEnvelopeSource.start(this, flipboardManager.currentUser.findAccountByService("flipboard")?.email)
    }
}
