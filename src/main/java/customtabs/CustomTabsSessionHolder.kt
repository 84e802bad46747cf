package customtabs

import android.content.ComponentName
import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

/**
 * Keeps the connection to the device's Custom Tabs browser and the session of the tab the app
 * opened last, through which the tab's bottom bar of core actions is updated after a tap.
 */
object CustomTabsSessionHolder {
    /** the session of the open tab; null while no browser is bound */
    @Volatile
    var session: CustomTabsSession? = null
        private set

    private var connection: CustomTabsServiceConnection? = null

    /** Binds the Custom Tabs browser once, so later tabs open faster and get a session. */
    @JvmStatic
    fun bind(context: Context) {
        if (connection != null) return
        val packageName = CustomTabsClient.getPackageName(context, null) ?: return
        val newConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0)
                session = client.newSession(null)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                session = null
                connection = null
            }
        }
        if (CustomTabsClient.bindCustomTabsService(context.applicationContext, packageName, newConnection)) {
            connection = newConnection
        }
    }
}
