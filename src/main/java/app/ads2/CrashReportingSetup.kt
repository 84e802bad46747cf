package app.ads2

import android.app.Application
import app.appcenter.BrandSafetyAware
import com.microsoft.appcenter.crashes.Crashes

class CrashReportingSetup {

    val crashSetup: (Application, String) -> Unit
        get() = { application: Application, appSecret: String ->
            Crashes.setListener(CrashAdditionalInfo())
            BrandSafetyAware.start(application, appSecret, Crashes::class.java)
        }
}
