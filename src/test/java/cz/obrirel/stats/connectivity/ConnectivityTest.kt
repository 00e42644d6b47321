/*
 * Drives Connectivity through network changes made by changeNetwork, which sets the active network
 * and broadcasts CONNECTIVITY_ACTION. The first test maps network types to connection types and
 * reads the operator id on a mobile network. The second test checks that listeners hear changes
 * only between start and stop, that a repeated start or stop has no extra effect, and that the
 * current state can still be read after stop.
 */
package cz.obrirel.stats.connectivity

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import cz.obrirel.stats.changeNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun connectionTypeAndOperator() {
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkOperator("23001")
        val connectivity = Connectivity(app)

        val types = listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE, null).map {
            changeNetwork(app, it)
            connectivity.connectionInfo
        }

        // Ethernet is reported as Wifi, and no active network (null) as None.
        assertEquals(listOf(Connectivity.ConnectionType.Wifi, Connectivity.ConnectionType.Wifi,
            Connectivity.ConnectionType.Cellular, Connectivity.ConnectionType.None), types.map { it.connectionType })
        assertEquals("23001", types[2].operatorId)
        // The last change set no network, so the device is not connected.
        assertFalse(connectivity.isConnected)
    }

    @Test
    fun listenersHearChangesWhileStarted() {
        val connectivity = Connectivity(app)
        val heard = mutableListOf<Connectivity.ConnectionType>()
        connectivity.addListener(object : Connectivity.IConnectionChangedListener {
            override fun onConnectionChanged(connectionType: Connectivity.ConnectionType) { heard += connectionType }
        })
        // A change made before start is not heard.
        changeNetwork(app, ConnectivityManager.TYPE_WIFI)
        connectivity.start()
        // The second start does not add a second registration, so the mobile change is heard once.
        connectivity.start()
        changeNetwork(app, ConnectivityManager.TYPE_MOBILE)
        connectivity.stop()
        changeNetwork(app, ConnectivityManager.TYPE_WIFI)
        connectivity.stop()
        changeNetwork(app, ConnectivityManager.TYPE_MOBILE)

        assertEquals(listOf(Connectivity.ConnectionType.Cellular, Connectivity.ConnectionType.Wifi), heard)
        // Even after stop, isConnected reflects the last change, a mobile network.
        assertTrue(connectivity.isConnected)
    }
}
