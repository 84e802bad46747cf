/*
 * Supplies a function that sets a CrashAdditionalInfo crash listener and then starts App Center
 * crash reporting with the given secret.
 */
package app.ads2

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

class CrashReportingSetup {

    val crashSetup: (Application, String) -> Unit
        get() = { application: Application, appSecret: String ->
            Crashes.setListener(CrashAdditionalInfo())
            AppCenter.start(application, appSecret, Crashes::class.java)
        }
}
