/*
 * Tracks whether the device can use the network and publishes each change as a NetworkState.
 * Connectivity broadcasts, the low-power calls and the persisted mobile-data mode all feed
 * updateState or the currentMode setter. Both of these recompute isUsable and push
 * NetworkAvailable or NetworkUnavailable into the one stream that states exposes. The class also
 * builds the single OkHttpClient, makes random request ids, and opens response bodies, undoing the
 * gzip or deflate that newRequestBuilder asks for.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.ConflatedState
import app.util.ActivityTracker
import app.util.AgentInfoHolder
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

class NetworkMonitor(
        private val sharedPrefs: SharedPreferences,
        private val log: (String) -> Unit,
        interceptors: List<Interceptor>,
        networkInterceptors: List<Interceptor>,
        context: Context,
        pingInterval: Long) {
    /**
     * The getter is renamed on the JVM because the function isConnected() below would otherwise
     * have the same JVM signature.
     */
    @get:JvmName("isConnectedValue")
    var isConnected = true
        private set
    var isMetered = false
        private set
    var isLowPower: Boolean = !ActivityTracker.getInstance().isActive
        private set

    val isLowPowerMode: Boolean
        get() = isLowPower

    /**
     * Setting the same value does nothing; a new value is written to the "mobile_data" preference,
     * or removed when null, and a state is republished.
     */
    var currentMode: String? = null
        private set(value) {
            if (field == value) {
                return
            }
            field = value
            if (value == null) {
                sharedPrefs.edit().remove("mobile_data").apply()
            } else {
                sharedPrefs.edit().putString("mobile_data", value).apply()
            }
            conflatedStates.set(if (isUsable) NetworkAvailable(isWifi) else NetworkUnavailable())
        }

    /**
     * Declared above init, so it is ready when init calls setMode, which publishes into it.
     */
    private val conflatedStates = ConflatedState<NetworkState>()


    private var wifi = false

    /**
     * Example: connected on mobile data with mode "disabled" gives false, while the same mode on
     * wifi gives true.
     */
    val isEnabled: Boolean
        get() = isConnected && (wifi || "disabled" != currentMode)

    val isWifi: Boolean
        get() = isConnected && wifi

    /**
     * Also false in low-power mode; this value picks which state is published.
     */
    val isUsable: Boolean
        get() = isEnabled && !isLowPowerMode

    val states: io.reactivex.rxjava3.core.Observable<NetworkState>
        get() = conflatedStates.observe()

    /**
     * True off wifi for both "ondemand" and "disabled"; "ondemand_video_only" has its own check
     * below.
     */
    val isOnDemand: Boolean
        get() = !isWifi && ("ondemand" == currentMode || "disabled" == currentMode)

    val isOnDemandVideoOnly: Boolean
        get() = !isWifi && "ondemand_video_only" == currentMode

    /**
     * "none" is checked first, so a disabled mobile link reports "none" rather than "mobile".
     */
    val networkType: String
        get() = when {
            !isEnabled -> "none"
            isWifi -> "wifi"
            else -> "mobile"
        }

    private val random = Random()
    private val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"

    val client: OkHttpClient

    /**
     * Reads the saved mode, defaulting to "enabled"; this also publishes the first state.
     */
    init {
        setMode(sharedPrefs.getString("mobile_data", "enabled"))

        val builder = OkHttpClient.Builder()
        builder.cookieJar(ApiCookieJar())
        builder.interceptors().addAll(interceptors)
        builder.networkInterceptors().addAll(networkInterceptors)
        builder.pingInterval(pingInterval, TimeUnit.SECONDS)
        client = builder.build()

        // Handles only connectivity broadcasts: it reads whether the active network is metered and
        // is wifi, and keeps the current low-power flag.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    val manager = try {
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    } catch (e: Exception) {
                        null
                    }
                    if (manager != null) {
                        isMetered = manager.isActiveNetworkMetered
                        val activeNetworkInfo = manager.activeNetworkInfo
                        // No active network means disconnected; a network of any type other than
                        // wifi counts as connected but not wifi.
                        val isWifi = activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI
                        updateState(activeNetworkInfo != null, isLowPower, isWifi)
                    } else {
                        // Without a ConnectivityManager the device is assumed connected and not on
                        // wifi.
                        updateState(true, isLowPower, false)
                    }
                }
            }
        }
        context.registerReceiver(receiver, IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        })
    }

    /**
     * Returns "a-" followed by 8 characters drawn from the 36 in alphabet, giving a 10-character
     * id.
     */
    @Synchronized
    fun createRequestId(): String {
        val sb = StringBuilder(10)
        sb.append("a-")
        for (i in 0..7) {
            sb.append(alphabet[random.nextInt(alphabet.length)])
        }
        return sb.toString()
    }

    /**
     * Null when the response is null or lacks the "FL-JOB-ID" header.
     */
    fun getJobId(response: Response?): String? {
        return response?.header("FL-JOB-ID")
    }

    /**
     * Because the caller sets Accept-Encoding, OkHttp leaves the body compressed; read it through
     * openResponseStream, which decodes both encodings.
     */
    fun newRequestBuilder(): Request.Builder {
        return Request.Builder()
                .header("Accept-Encoding", "gzip, deflate")
    }

    /**
     * Changes only the low-power flag and keeps the connection and wifi flags.
     */
    fun enterLowPowerMode() = updateState(isConnected, true, wifi)

    fun exitLowPowerMode() = updateState(isConnected, false, wifi)

    /**
     * Publishes only when one of the three flags changes; metered status is not part of the state.
     */
    @Synchronized
    fun updateState(isConnected: Boolean, isLowPower: Boolean, isWifi: Boolean) {
        if (this.isConnected != isConnected || this.isLowPower != isLowPower || wifi != isWifi) {
            this.isConnected = isConnected
            this.isLowPower = isLowPower
            this.wifi = isWifi
            conflatedStates.set(if (isUsable) NetworkAvailable(isWifi) else NetworkUnavailable())
        }
    }

    fun setMetered(isMetered: Boolean) {
        this.isMetered = isMetered
    }

    fun setMode(mode: String?) {
        currentMode = mode
    }

    fun logWebRequest(url: String) {
        if (url.startsWith("https://beacon.newsreader.example/")) {
            return
        }
        log("web request: $url")
    }

    /**
     * Content-Encoding is matched ignoring case; with no header the raw stream is returned, and
     * any encoding other than gzip or deflate throws.
     */
    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {
        // On the main thread this only prints a stack trace as a warning; the stream is still
        // opened.
        if (AgentInfoHolder.isMainThread()) {
            IOException("warning: opening connection on UI thread").printStackTrace()
        }

        if (response == null) {
            throw IOException("null response")
        }

        val entity = response.body
                ?: throw IOException("null response entity")

        log("request input " + response.request.url)

        var stream = entity.byteStream()

        val contentEncoding = response.header("Content-Encoding")
        if (contentEncoding != null) {
            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                stream = GZIPInputStream(stream)
            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                stream = InflaterInputStream(stream)
            } else {
                throw IOException("unknown content encoding: " + contentEncoding)
            }
        }

        return stream
    }

    // ---- the names the rest of the app reads this state under
    fun isConnected(): Boolean = isConnected
    /**
     * isOnline, isNetworkAvailable and the other one-line members here return the state above
     * under other names.
     */
    fun isOnline(): Boolean = isConnected
    val isNetworkAvailable: Boolean get() = isConnected
    val isPaused: Boolean get() = isLowPowerMode
    val isConnectionMetered: Boolean get() = isMetered
    fun isOnWifi(): Boolean = isWifi
    val isMobileOnDemand: Boolean get() = isOnDemand
    /** Wifi is needed (mobile data is set to wifi-only or on demand) but the device is not on wifi. */
    val isMissingWifi: Boolean get() = !isWifi && ("disabled" == currentMode || "ondemand" == currentMode)
    val connectionType: String get() = networkType
    fun currentNetworkType(): String = networkType

    /** The mobile-data setting: "enabled", "ondemand", "ondemand_video_only" or "disabled". */
    var mobileDataSetting: String?
        get() = currentMode
        set(value) = setMode(value)
    val mode: String? get() = currentMode
    fun mobileDataMode(): String? = currentMode
    /** How a feed loads more items: as mobile data allows off wifi, always on wifi. */
    val loadMoreMode: String? get() = if (isWifi) "enabled" else currentMode

    /** Set from the advertising id: the user asked apps to limit ad tracking. */
    @Volatile var isAdTrackingLimited: Boolean = false
    /** Set from the user's privacy choices: the user opted out of the sale/sharing of data. */
    @Volatile var isPrivacyOptOut: Boolean = false

    /**
     * All three return the same observable as states.
     */
    fun networkStates(): io.reactivex.rxjava3.core.Observable<NetworkState> = states
    fun getNetworkStates(): io.reactivex.rxjava3.core.Observable<NetworkState> = states
    fun observeConnectivity(): io.reactivex.rxjava3.core.Observable<NetworkState> = states

    /**
     * Both return the one client built in init; clientBuilder is a built client, not a builder.
     */
    val httpClient: OkHttpClient get() = client
    val clientBuilder: OkHttpClient get() = client

    /** An id of this run of the app, sent with ad requests. */
    val sessionId: String = createRequestId()

    /** A new id for one request ("jobid" query parameter), to trace it in the server's logs. */
    fun getJobId(): String = createRequestId()

    fun trackUrl(url: String) = logWebRequest(url)

    @Throws(IOException::class)
    fun getResponseBody(response: Response?): InputStream = openResponseStream(response)
}
