package cz.obrirel.stats

import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** SznStats keeps its first core for the process: each test starts from none. */
fun resetSznStats() {
    SznStats::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Runs the paused main looper until [condition] holds, while other threads work. */
fun idleMainUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("condition not met in time", condition())
}

/** Makes a connected network of [type] (none for null) the active one and tells the app. */
@Suppress("DEPRECATION")
fun changeNetwork(app: Application, type: Int?) {
    shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(type?.let {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
    })
    app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    shadowOf(Looper.getMainLooper()).idle()
}

class RecordingClient : SznStatsClient {
    val calls = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<SznBaseEvent>()
    var location: Location? = null

    override fun onStart() { calls += "start" }
    override fun onStop() { calls += "stop" }
    override fun onResume() { calls += "resume" }
    override fun onPause() { calls += "pause" }
    override fun onLocationChanged(location: Location?) { this.location = location }
    override fun logEvent(baseEvent: SznBaseEvent, forceGA: Boolean) { calls += "event $forceGA"; events += baseEvent }
    override fun logEventStart(baseEvent: SznBaseEvent) { calls += "eventStart"; events += baseEvent }
    override fun logEventEnd(baseEvent: SznBaseEvent) { calls += "eventEnd"; events += baseEvent }
}

/** A local HTTP server that answers every request with [status] and [response]. */
class TestServer : AutoCloseable {
    @Volatile var status = 200
    @Volatile var response = "{}"
    /** Path, body and the status answered, of each request. */
    val requests = CopyOnWriteArrayList<Triple<String, String, Int>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val answer = status
            requests += Triple(exchange.requestURI.path, exchange.requestBody.readBytes().decodeToString(), answer)
            val bytes = response.toByteArray()
            exchange.sendResponseHeaders(answer, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
