/*
 * Works out a session identifier (SID) for the app and tells registered listeners about it. The
 * SID is cached in _sid and backed by shared preferences. onStart registers a receiver for replies
 * from other apps and launches one load on the main thread. The load reports the saved SID and
 * broadcasts a request to other apps, then waits two seconds for replies to collect in sharedSIDs.
 * It picks the newest reply, can ask the server for a fresh SID by POST, and saves and announces
 * the result. onStop unregisters the receiver.
 */
package cz.obrirel.stats.gsid

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import cz.obrirel.stats.utils.RefCountedService
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * When requestNewSid is false the server is never contacted, and only the saved and shared SIDs
 * are used.
 */
class SIDProvider(context: Application, private val requestNewSid: Boolean) : RefCountedService() {

    private val context: Context = context.applicationContext
    private val preferences = context.getSharedPreferences(PREFERENCE_WEB_ANAL, Context.MODE_PRIVATE)
    /**
     * The receiver is handed onSharedSIDObtained as its callback, which is the only path into
     * sharedSIDs shown here.
     */
    private val sidResponseReceiver = SIDResponseReceiver(::onSharedSIDObtained)
    private val sharedSIDs = mutableListOf<SID>()
    private val sidListeners = mutableListOf<SIDListener>()

    private var _sid: SID? = null
    private var sidLoadJob: Job? = null

    /**
     * The first read builds a SID from preferences, using empty strings and 0 when nothing is
     * stored, and caches it in _sid. The setter writes to preferences only when the new value is
     * != the cached one.
     */
    var sid: SID
        get() = _sid ?: SID(
                preferences.getString(KEY_GSID, "") ?: "",
                preferences.getLong(KEY_GSID_LOCAL_UPDATE_TIME, 0),
                preferences.getString(KEY_GSID_SOURCE, "") ?: ""
        ).also { _sid = it }
        set(value) {
            if (value != _sid) {
                _sid = value
                preferences.edit()
                        .putString(KEY_GSID, value.sidCookie)
                        .putLong(KEY_GSID_LOCAL_UPDATE_TIME, value.localUpdateTime)
                        .putString(KEY_GSID_SOURCE, value.originPackageId)
                        .apply()
            }
        }

    fun addSidListener(listener: SIDListener) {
        sidListeners.add(listener)
    }

    fun removeSidListener(listener: SIDListener) {
        sidListeners.remove(listener)
    }

    private fun propagateLoadedSid(sid: SID) = sidListeners.forEach{ it.onSidLoaded(sid) }

    private fun propagateNoSidAvailable() = sidListeners.forEach { it.onSidNotAvailable() }

    private fun propagateSidError(e: Exception) = sidListeners.forEach { it.onSidError(e) }

    /**
     * Replies are appended without deduplication, so a duplicate reply is kept; the list is reset
     * at the start of each requestSharedSid.
     */
    internal fun onSharedSIDObtained(sid: SID) {
        sharedSIDs.add(sid)
    }

    override fun onStart() {
        ContextCompat.registerReceiver(context, sidResponseReceiver,
                IntentFilter(SIDResponseReceiver.ACTION_SID_RESPONSE), ContextCompat.RECEIVER_EXPORTED)
        loadSid()
    }

    override fun onStop() {
        // Unregistering a receiver that is not registered throws, for example on onStop without
        // onStart, so the error is only logged. A running load is not cancelled here.
        try {
            context.unregisterReceiver(sidResponseReceiver)
        } catch (e: Exception) {
            Log.w(LOGTAG, "Error unregistering sid receiver - $e")
        }
    }

    private fun loadSid() {
        // While a load is active a second call does nothing; the finally block clears sidLoadJob
        // so a later onStart can load again.
        if (sidLoadJob?.isActive == true) {
            return
        }

        // Main.immediate keeps sharedSIDs, _sid and listener callbacks on the main thread.
        sidLoadJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            try {
                val initSid = sid

                // notify listeners about existing sid
                if (initSid.isNotEmpty) {
                    Log.d(LOGTAG, "Have saved SID: $initSid")
                    propagateLoadedSid(initSid)
                }

                // ask for update sid value
                requestSidUpdate(initSid)
            } catch (e: Exception) {
                propagateSidError(e)
            } finally {
                sidLoadJob = null
            }
        }
    }

    private suspend fun requestSidUpdate(initialSid: SID?) {
        Log.d(LOGTAG, "Requesting SID update: $sid")
        val sharedSid = requestSharedSid()
        // use newer of the two; shared sid time is known to us, so we can compare it
        // against our sid
        val currentSid = if (initialSid == null || (sharedSid != null && initialSid.localUpdateTime <= sharedSid.localUpdateTime)) {
            sharedSid
        } else {
            initialSid
        }

        // ask server, using shared SID / identifiers, unless the app asked for no new SID
        val serverSid = if (requestNewSid) requestServerSid(currentSid) else null
        if (serverSid != null) {
            // got a good sid
            Log.d(LOGTAG, "Using server SID: $serverSid")
            sid = serverSid
            propagateLoadedSid(sid)
        } else {
            // use shared sid, if it is different from identifiers we used before
            if (sharedSid != null && sharedSid != initialSid) {
                Log.d(LOGTAG, "Using shared SID: $sharedSid")
                sid = sharedSid
                propagateLoadedSid(sid)
            } else if (initialSid == null || initialSid.isEmpty) {
                // notify user if no sid is available
                propagateNoSidAvailable()
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun requestServerSid(oldSID : SID? = null): SID? {
        return withContext(Dispatchers.IO) {
            try {
                // Put sid cookie value in field gsid_cookie (if it's available)
                Log.d(LOGTAG, "Requesting server SID")
                val oldSIDTrimmed = oldSID?.sidCookie?.replaceFirst("sid=", "") ?: ""
                Log.d(LOGTAG, "Old sid: $oldSIDTrimmed")

                withContext(Dispatchers.IO) {
                    val con = URL(sidRequestUrl).openConnection() as HttpURLConnection
                    try {
                        con.requestMethod = "POST"
                        con.setDoOutput(true)
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        con.getOutputStream().use { os -> os.write("gsid_cookie=$oldSIDTrimmed".toByteArray()) }

                        // A non-200 status, an empty "sid" value or any exception all end as null,
                        // which requestSidUpdate treats as no server SID.
                        if (con.responseCode == HttpURLConnection.HTTP_OK) {
                            val sResp: String
                            val bReader = BufferedReader(InputStreamReader(con.inputStream, Charsets.UTF_8))
                            bReader.use { reader ->
                                sResp = reader.readText()

                                val newSidBody = parseSid(sResp) ?: throw IOException("No SID body!")
                                if (newSidBody.isNotEmpty()) {
                                    // The time comes from this device's clock and the origin is
                                    // this app's own package; other apps compare SIDs by this
                                    // time.
                                    return@withContext SID("sid=$newSidBody", System.currentTimeMillis(), context.packageName)
                                }
                            }
                        }

                        null
                    } finally {
                        con.disconnect()
                    }
                }
            } catch (e: Exception) {
                Log.e(LOGTAG, e.toString())
                null
            }
        }
    }

    /**
     * Parses json response and extracts sid from it
     */
    internal fun parseSid(sidResponse: String): String? {
        Log.d(LOGTAG, "New sid data: $sidResponse")
        // JSONObject and getString throw JSONException on malformed JSON or a missing "sid" key,
        // and requestServerSid's catch turns that into null.
        val root = JSONObject(sidResponse)
        return root.getString("sid")
    }

    private suspend fun requestSharedSid(): SID? {
        return withContext(Dispatchers.Main.immediate) {
            // Clearing first keeps replies from an earlier round out of this choice.
            sharedSIDs.clear()

            // post broadcast requesting sids
            val requestIntent = Intent(SIDRequestReceiver.ACTION_SID_REQUEST)
            sendImplicitBroadcast(requestIntent)

            // delay resume time for 2 seconds so that everyone had plenty of time to reply
            delay(2000)

            Log.d(LOGTAG, "Loaded shared SIDs: $sharedSIDs")

            // find newest sid based on local update time
            sharedSIDs.maxByOrNull { it.localUpdateTime }
        }
    }

    private fun sendImplicitBroadcast(intent: Intent) {
        val pm = context.packageManager
        // retrieve all broadcast receivers that can match the given intent
        val resInfo = pm.queryBroadcastReceivers(intent, 0)
        // send an explicit copy of the intent to each receiver found
        for (resolveInfo in resInfo) {
            Log.d(LOGTAG, "Broadcast receiver found: ${resolveInfo.activityInfo.applicationInfo.packageName}")
            val explicitIntent = Intent(intent)
            val targetComponent = ComponentName(
                resolveInfo.activityInfo.applicationInfo.packageName,
                resolveInfo.activityInfo.name)
            explicitIntent.component = targetComponent
            context.sendBroadcast(explicitIntent)
        }
    }

    companion object {
        /**
         * Changing these keys or the preference file name orphans SIDs already saved on installed
         * devices.
         */
        private const val KEY_GSID = "sid"
        private const val KEY_GSID_SOURCE = "sidSource"
        private const val KEY_GSID_LOCAL_UPDATE_TIME = "sidCreateTst"
        private const val PREFERENCE_WEB_ANAL = "sidPreferences"
        private const val SID_REQUEST_URL = "https://sid.example/app/sid"
        private const val LOGTAG = "SznStats:SIDProvider"

        /** Where the new SID is asked for; an app or test may point it elsewhere before initialising. */
        var sidRequestUrl = SID_REQUEST_URL

        /**
         * Broadcasts a SID with its time and sender package under the response action, in the form
         * a provider in another app collects during its two-second wait.
         */
        fun publishSid(context : Context, sid : SID) {
            val intent = Intent(SIDResponseReceiver.ACTION_SID_RESPONSE).apply {
                putExtra(SIDResponseReceiver.EXTRA_SID, sid.sidCookie)
                putExtra(SIDResponseReceiver.EXTRA_SID_LOCAL_UPDATE_TIME, sid.localUpdateTime)
                putExtra(SIDResponseReceiver.EXTRA_PACKAGE, context.packageName)
            }
            context.sendBroadcast(intent)
        }
    }
}
