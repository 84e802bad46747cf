/*
 * Reports whether the active network is connected or connecting. A missing manager or no active
 * network gives false.
 */
package app.util3

import android.annotation.SuppressLint
import android.net.ConnectivityManager

class NetworkChecker(private val connectivityManager: ConnectivityManager?) {

    @SuppressLint("MissingPermission")
    fun isConnected(): Boolean = connectivityManager?.activeNetworkInfo?.isConnectedOrConnecting ?: false
}
