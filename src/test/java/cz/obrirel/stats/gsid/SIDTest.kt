/*
 * Tests how a SID is requested, shared and loaded, against a TestServer that answers at the SID
 * request URL. resume starts SznStats, adds the recording listener and resumes an activity, which
 * starts the SID provider. endWait moves the paused main looper past the 2 s wait, and
 * idleMainUntil keeps running the looper while the request thread answers. share broadcasts
 * another app's SID answer, and saveSid writes a cookie into preferences. The listener records
 * each callback in order, so tests compare what was heard with what the server received.
 */
package cz.obrirel.stats.gsid

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.SznStatsConfig
import cz.obrirel.stats.TestServer
import cz.obrirel.stats.idleMainUntil
import cz.obrirel.stats.resetSznStats
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SIDTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    private val heard = CopyOnWriteArrayList<Any>()
    private val listener = object : SIDListener {
        override fun onSidNotAvailable() { heard += "not available" }
        override fun onSidLoaded(sid: SID) { heard += sid }
        override fun onSidError(exception: Exception) { heard += exception }
    }

    @Before
    fun setUp() {
        resetSznStats()
        // The URL is set before any provider starts, so every request reaches this server.
        SIDProvider.sidRequestUrl = server.url("/app/sid")
    }

    @After
    fun tearDown() = server.close()

    private fun saveSid(cookie: String) = app.getSharedPreferences("sidPreferences", Context.MODE_PRIVATE).edit()
        .putString("sid", cookie).putLong("sidCreateTst", 10).apply()

    /** Starts SznStats and resumes an activity, which starts the SID provider and its 2 s wait. */
    private fun resume(config: SznStatsConfig = SznStatsConfig(false)) {
        SznStats.withClients(app, config)
        SznStats.addSidListener(listener)
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    /** Another app's answer to the SID request. */
    private fun share(localUpdateTime: Long) = app.sendBroadcast(Intent("cz.obrirel.stats.sid.ACTION_SID_RESPONSE_2")
        .putExtra("_extra_sid", "sid=id=shared|t=1|te=2")
        .putExtra("_extra_sid_local_update_time", localUpdateTime)
        .putExtra("_extra_package", "cz.obrirel.other"))

    private fun endWait() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun serverSidReachesListenersAndIsSaved() {
        server.response = """{"sid":"id=abc|t=100|te=200"}"""
        resume()
        endWait()
        idleMainUntil { heard.isNotEmpty() }

        val sid = heard.single() as SID
        assertEquals("abc", sid.id)
        assertEquals(sid, SznStats.sid)
        // The cookie is saved with a sid= prefix in front of the server's value.
        assertEquals("sid=id=abc|t=100|te=200", app.getSharedPreferences("sidPreferences", Context.MODE_PRIVATE).getString("sid", ""))
        // With nothing saved or shared, the request carries an empty gsid_cookie.
        assertEquals("gsid_cookie=", server.requests.single().second)
    }

    @Test
    fun sharedSidIsSentToTheServerAndUsedWhenItFails() {
        // The server refuses, so only the shared SID can be loaded.
        server.status = 500
        resume()
        // The shared answer arrives during the 2 s wait, before the request is sent.
        share(5L)
        endWait()
        idleMainUntil { heard.isNotEmpty() }

        assertEquals("gsid_cookie=id=shared|t=1|te=2", server.requests.single().second)
        // The heard SID keeps the shared cookie, its local update time of 5 and the sending
        // package.
        assertEquals(listOf(SID("sid=id=shared|t=1|te=2", 5, "cz.obrirel.other")), heard)
        assertEquals("shared", SznStats.sid.id)
    }

    @Test
    fun listenersHearWhenNoSidIsAvailable() {
        // With no saved SID, no shared SID and a failing server, listeners hear only
        // onSidNotAvailable.
        server.status = 500
        resume()
        endWait()
        idleMainUntil { heard.isNotEmpty() }

        assertEquals(listOf("not available"), heard)
        assertTrue(SznStats.sid.isEmpty)
    }

    @Test
    fun noNewSidAsksNoServerButSavedAndSharedSidsAreLoaded() {
        saveSid("sid=id=saved|t=1|te=2")
        resume(SznStatsConfig(false, requestNewSid = false))
        share(20L)
        endWait()
        idleMainUntil { heard.size == 2 }

        // The saved SID is heard first and the shared SID second. No request is made because
        // requestNewSid is false.
        assertEquals(listOf("saved", "shared"), heard.map { (it as SID).id })
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun requestReceiverAnswersWithTheSavedSid() {
        saveSid("sid=id=saved|t=1|te=2")
        SznStats.withClients(app, SznStatsConfig(false))
        val answers = CopyOnWriteArrayList<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { answers += intent }
        }, IntentFilter("cz.obrirel.stats.sid.ACTION_SID_RESPONSE_2"), Context.RECEIVER_EXPORTED)

        // The explicit component delivers the request to this app's SIDRequestReceiver.
        app.sendBroadcast(Intent(SIDRequestReceiver.ACTION_SID_REQUEST).setComponent(ComponentName(app, SIDRequestReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()

        val answer = answers.single()
        assertEquals(listOf("sid=id=saved|t=1|te=2", app.packageName), listOf(answer.getStringExtra("_extra_sid"), answer.getStringExtra("_extra_package")))
        assertEquals(10L, answer.getLongExtra("_extra_sid_local_update_time", 0))
    }

    @Test
    fun sidReadsItsCookie() {
        // t and te are read as seconds and turned into milliseconds, so 1700000000.5 becomes
        // 1700000000500. The text after the semicolon is ignored.
        val sid = SID("sid=id=abc|t=1700000000.5|te=1700001800; path=/", 1, "p")
        assertEquals(listOf("abc", "1700000000500", "1700001800000"), listOf(sid.id, sid.createTimeMs.toString(), sid.expirationTimeMs.toString()))

        // An id with no value and a time that is not a number give an empty id and zero times.
        val malformed = SID("sid=id|t=soon", 1, "p")
        assertEquals(listOf("", "0", "0"), listOf(malformed.id, malformed.createTimeMs.toString(), malformed.expirationTimeMs.toString()))
    }
}
