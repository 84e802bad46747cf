package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Nothing is done when the package is replaced.
    }
}
