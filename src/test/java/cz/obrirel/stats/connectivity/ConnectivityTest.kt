package cz.obrirel.stats.connectivity

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    private fun network(type: Int?) = shadowOf(connectivityManager).setActiveNetworkInfo(type?.let {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
    })

    @Test
    fun connectionTypeAndOperator() {
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkOperator("23001")
        val connectivity = Connectivity(app)

        val types = listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE, null).map {
            network(it)
            connectivity.connectionInfo
        }

        assertEquals(listOf(Connectivity.ConnectionType.Wifi, Connectivity.ConnectionType.Wifi,
            Connectivity.ConnectionType.Cellular, Connectivity.ConnectionType.None), types.map { it.connectionType })
        assertEquals("23001", types[2].operatorId)
        assertFalse(connectivity.isConnected)
    }

    @Test
    fun listenersHearChangesWhileStarted() {
        val connectivity = Connectivity(app)
        val heard = mutableListOf<Connectivity.ConnectionType>()
        connectivity.addListener(object : Connectivity.IConnectionChangedListener {
            override fun onConnectionChanged(connectionType: Connectivity.ConnectionType) { heard += connectionType }
        })
        fun change(type: Int) {
            network(type)
            @Suppress("DEPRECATION")
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
        }

        change(ConnectivityManager.TYPE_WIFI)
        connectivity.start()
        connectivity.start()
        change(ConnectivityManager.TYPE_MOBILE)
        connectivity.stop()
        change(ConnectivityManager.TYPE_WIFI)
        connectivity.stop()
        change(ConnectivityManager.TYPE_MOBILE)

        assertEquals(listOf(Connectivity.ConnectionType.Cellular, Connectivity.ConnectionType.Wifi), heard)
        assertTrue(connectivity.isConnected)
    }
}
