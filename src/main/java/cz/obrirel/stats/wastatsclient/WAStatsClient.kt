/*
 * Turns logged items, location changes and, when configured, connection changes into WA requests,
 * and stores each one in WADatabase before starting a send. Sends run one after another on a
 * single-thread IO dispatcher. Each send reads up to SEND_ACTIONS_LIMIT of the oldest stored
 * requests and groups consecutive requests that share a header into batches. It posts the batches
 * in order and deletes a batch's requests only after the post is accepted or the batch is logged
 * in fake mode. A failed post ends the send, and the next stored item or a reconnect retries what
 * is left.
 */
package cz.obrirel.stats.wastatsclient

import android.content.Context
import android.location.Location
import android.util.Log
import cz.obrirel.stats.ActionError
import cz.obrirel.stats.ActionEvent
import cz.obrirel.stats.ActionImpress
import cz.obrirel.stats.SznBaseEvent
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.SznStatsClient
import cz.obrirel.stats.connectivity.Connectivity
import cz.obrirel.stats.wastatsclient.db.WADatabase
import cz.obrirel.stats.wastatsclient.db.WARequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Client that turns the logged items into WA requests, stores them and sends them in batches to
 * the hit server named by [WAConfig.host].
 */
class WAStatsClient(context: Context, private val config: WAConfig) : SznStatsClient {

    private val connectivity = Connectivity(context)
    private val requestBuilder = WARequestBuilder()
    internal val database = WADatabase(context)

    /** One send at a time, off the main thread. */
    private val sendDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Holds only the job of the most recent send, because each send replaces it; tests join it to
     * wait for the send.
     */
    internal var lastSend: Job? = null
        private set

    init {
        connectivity.addListener(object : Connectivity.IConnectionChangedListener {
            override fun onConnectionChanged(connectionType: Connectivity.ConnectionType) {
                // A logged change is sent as it is stored; otherwise a reconnect sends what is stored.
                if (config.logConnectivity) {
                    // add stores the change and then sends, so this branch also sends what is
                    // stored, including after a change to no connection.
                    add(requestBuilder.createConnectionChange(config, connectivity.connectionInfo))
                } else if (connectionType != Connectivity.ConnectionType.None) {
                    send()
                }
            }
        })
    }

    /**
     * Connectivity reports changes to the listener above only between start and stop.
     */
    override fun onStart() = connectivity.start()

    override fun onStop() = connectivity.stop()

    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            // A null location logs nothing; the builder receives only the config.
            add(requestBuilder.createLocationChange(config))
        }
    }

    /**
     * forceGA concerns other clients only.
     */
    override fun logEvent(baseEvent: SznBaseEvent, forceGA: Boolean) {
        // Read once, so the request records the connection state at the moment it is logged. Event
        // subtypes other than these three match no branch and are dropped.
        val connectionInfo = connectivity.connectionInfo
        when (baseEvent) {
            is ActionImpress -> add(requestBuilder.createImpress(config, baseEvent, connectionInfo))
            is ActionEvent -> add(requestBuilder.createEvent(config, baseEvent, connectionInfo))
            is ActionError -> add(requestBuilder.createError(config, baseEvent, connectionInfo))
        }
    }

    override fun logEventStart(baseEvent: SznBaseEvent) {
        // A start session carries the event's params, while an end session carries only the config
        // and the connection state.
        add(requestBuilder.createStartSession(config, baseEvent.params, connectivity.connectionInfo))
    }

    override fun logEventEnd(baseEvent: SznBaseEvent) {
        add(requestBuilder.createEndSession(config, connectivity.connectionInfo))
    }

    private fun add(request: WARequest) {
        if (config.debug) {
            Log.d(LOGTAG, request.action)
        }
        // The request is stored before the send, so it survives a failed post and goes out in id
        // order.
        database.add(request)
        send()
    }

    private fun send() {
        lastSend = GlobalScope.launch(sendDispatcher) {
            // Only neighbouring requests with equal headers share a batch, and canPutAction can
            // also close a batch. For example, headers a, a, b, a give three batches.
            val batches = mutableListOf<WABatch>()
            for (request in database.oldest(WAConfig.SEND_ACTIONS_LIMIT)) {
                val batch = batches.lastOrNull()
                if (batch != null && batch.header == request.header && batch.canPutAction(request.action)) {
                    batch.putAction(request.id, request.action)
                } else {
                    batches += WABatch(request.header).apply { putAction(request.id, request.action) }
                }
            }
            for (batch in batches) {
                // The gsid is attached at send time, so stored requests go out with whatever SID
                // is current then.
                batch.setGsid(SznStats.sid)
                // A batch without JSON ends the send, and that batch and all later ones stay
                // stored.
                val json = batch.toJson() ?: return@launch
                if (config.fake) {
                    Log.i(LOGTAG, json)
                } else if (!post(json)) {
                    // The rest stays stored, in order, for the next send.
                    return@launch
                }
                // Only the ids in this batch are deleted, and only after it was posted or logged.
                database.remove(batch.getRequestIds())
            }
        }
    }

    private fun post(json: String): Boolean {
        // Makes up to config.attempts tries with no pause between them. Any status other than 200
        // and any IOException count as a failed try. Zero attempts returns false.
        repeat(config.attempts) {
            try {
                val con = URL(config.host.host).openConnection() as HttpURLConnection
                try {
                    con.requestMethod = "POST"
                    con.doOutput = true
                    con.connectTimeout = config.connectionTimeout
                    con.readTimeout = config.readTimeout
                    con.setRequestProperty("Content-Type", "application/json")
                    con.setRequestProperty("Connection", if (config.keepAlive) "keep-alive" else "close")
                    if (config.userAgent.isNotEmpty()) {
                        con.setRequestProperty("User-Agent", config.userAgent)
                    }
                    con.outputStream.use { it.write(json.toByteArray()) }
                    if (con.responseCode == HttpURLConnection.HTTP_OK) {
                        return true
                    }
                    Log.w(LOGTAG, "Batch refused: ${con.responseCode}")
                } finally {
                    // Runs when the method returns true as well as after a refusal.
                    con.disconnect()
                }
            } catch (e: IOException) {
                Log.e(LOGTAG, e.toString())
            }
        }
        return false
    }

    companion object {
        private const val LOGTAG = "SznStats:WAStatsClient"
    }
}
