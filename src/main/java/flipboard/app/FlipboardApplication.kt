package flipboard.app

import android.app.Application

/** The Application that the manifest names. */
class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
