/*
 * Tracks connectivity through the deprecated CONNECTIVITY_ACTION broadcast and NetworkInfo. start
 * registers a receiver, each broadcast makes it re-read the active network and pass the resolved
 * type to the callback, and stop unregisters the receiver.
 */
package cz.obrirel.stats.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.core.content.ContextCompat

class ConnectivityImpl14(
    context: Context,
    connectionChangeCallback: ((Connectivity.ConnectionType) -> Unit),
) : ConnectivityImpl(context, connectionChangeCallback) {

    private val connectivityReceiver = ConnectivityReceiver()

    /**
     * Derived from connectionType, so each call queries ConnectivityManager afresh.
     */
    override fun isConnected(): Boolean = connectionType != Connectivity.ConnectionType.None

    override val connectionType: Connectivity.ConnectionType
        get() = resolveConnectionType(connectivityManager.activeNetworkInfo)

    override fun start() {
        // Registered as not exported, so the system connectivity broadcast still reaches it while
        // other apps' broadcasts do not.
        ContextCompat.registerReceiver(
            context,
            connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
     * each stop must follow a start.
     */
    override fun stop() {
        context.unregisterReceiver(connectivityReceiver)
    }

    /**
     * A missing or not yet connected network gives None, Bluetooth and Ethernet count as Wifi, and
     * every type not listed falls through to Cellular; for example, TYPE_WIMAX gives Cellular.
     */
    @Suppress("DEPRECATION")
    private fun resolveConnectionType(activeNetworkInfo: NetworkInfo?): Connectivity.ConnectionType = when {
        activeNetworkInfo == null || !activeNetworkInfo.isConnected -> Connectivity.ConnectionType.None

        // WiFi connections
        activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI -> Connectivity.ConnectionType.Wifi
        activeNetworkInfo.type == ConnectivityManager.TYPE_BLUETOOTH -> Connectivity.ConnectionType.Wifi
        activeNetworkInfo.type == ConnectivityManager.TYPE_ETHERNET -> Connectivity.ConnectionType.Wifi

        // Cellular connections
        activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE -> Connectivity.ConnectionType.Cellular
        activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE_DUN -> Connectivity.ConnectionType.Cellular
        activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE_HIPRI -> Connectivity.ConnectionType.Cellular
        activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE_MMS -> Connectivity.ConnectionType.Cellular
        activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE_SUPL -> Connectivity.ConnectionType.Cellular

        else -> Connectivity.ConnectionType.Cellular
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                // The type comes from the currently active network, not from the intent's extras,
                // so it reflects the state at the time the broadcast is handled.
                connectionChangeCallback(connectionType)
            }
        }
    }
}
