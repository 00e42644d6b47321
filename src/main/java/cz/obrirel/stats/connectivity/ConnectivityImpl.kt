/*
 * Base for connectivity readers: a subclass resolves the current connection type and reports
 * changes through the callback given at construction. The factory always returns
 * ConnectivityImpl14.
 */
package cz.obrirel.stats.connectivity

import android.content.Context
import android.net.ConnectivityManager

abstract class ConnectivityImpl(
    val context: Context,
    val connectionChangeCallback: ((Connectivity.ConnectionType) -> Unit),
) {

    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    abstract val connectionType: Connectivity.ConnectionType
    abstract fun isConnected(): Boolean
    abstract fun start()
    abstract fun stop()

    companion object {

        fun obtainImplementation(
            context: Context,
            connectionChangeCallback: (Connectivity.ConnectionType) -> Unit,
        ): ConnectivityImpl {
            return ConnectivityImpl14(context, connectionChangeCallback)
        }
    }
}
