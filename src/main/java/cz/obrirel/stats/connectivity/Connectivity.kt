/*
 * Wraps the ConnectivityImpl returned by its factory and passes that implementation's change
 * callbacks on to every registered listener. Connection type and connectedness are read from the
 * implementation on each access rather than cached. onStart and onStop forward to the
 * implementation's start and stop, so change events arrive only between those two calls.
 */
package cz.obrirel.stats.connectivity

import android.content.Context
import android.telephony.TelephonyManager
import cz.obrirel.stats.utils.RefCountedService

class Connectivity(context: Context) : RefCountedService() {

    private val connectivityImpl = ConnectivityImpl.obtainImplementation(context, ::onConnectionChanged)
    private val listeners = mutableListOf<IConnectionChangedListener>()
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    private val currentConnectionType
        get() = connectivityImpl.connectionType

    val isConnected
        get() = connectivityImpl.isConnected()

    val connectionInfo
        get() = ConnectionInfo(currentConnectionType, telephonyManager.networkOperator)

    override fun onStart() = connectivityImpl.start()
    override fun onStop() = connectivityImpl.stop()

    /**
     * Listeners are kept in a plain list guarded by its own lock, so adding the same listener
     * twice makes it notified twice per change.
     */
    fun addListener(listener: IConnectionChangedListener) = synchronized(listeners) { listeners += listener }
    fun removeListener(listener: IConnectionChangedListener) = synchronized(listeners) { listeners -= listener }

    internal fun onConnectionChanged(connectionType: ConnectionType) = synchronized(listeners) {
        for (listener in listeners) listener.onConnectionChanged(connectionType)
    }

    interface IConnectionChangedListener {
        fun onConnectionChanged(connectionType: ConnectionType)
    }

    enum class ConnectionType {
        Wifi, Cellular, None
    }
}
