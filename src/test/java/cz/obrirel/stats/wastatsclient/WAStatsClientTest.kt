/*
 * Tests WAStatsClient end to end against a TestServer. start registers a client whose custom hit
 * URL points at the server, and sent waits for the latest send and parses only the bodies answered
 * with 200. Tests set the status to 500 so requests stay in the database, then back to 200 so the
 * next send carries them, and stored reads what is left. The cases cover batch header and action
 * content, keeping requests until accepted, splitting batches on header changes, the cache limit,
 * sending on reconnect, location and connection logging, and fake mode.
 */
package cz.obrirel.stats.wastatsclient

import android.app.Activity
import android.app.Application
import android.location.Location
import android.net.ConnectivityManager
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.SznStatsConfig
import cz.obrirel.stats.TestServer
import cz.obrirel.stats.changeNetwork
import cz.obrirel.stats.resetSznStats
import cz.obrirel.stats.wastatsclient.db.WADatabase
import cz.obrirel.stats.wastatsclient.db.WARequest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WAStatsClientTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    private lateinit var client: WAStatsClient

    @Before
    fun setUp() = resetSznStats()

    @After
    fun tearDown() = server.close()

    private fun start(fake: Boolean = false, logConnectivity: Boolean = false) {
        client = WAStatsClient(app, WAConfig("test", Host.Custom(server.url("/app/hit")), logConnectivity = logConnectivity, fake = fake))
        SznStats.withClients(app, SznStatsConfig(false), client)
    }

    private fun sent(): List<JSONObject> {
        // Waits for the most recent send; on the one-at-a-time dispatcher it runs after earlier
        // sends.
        runBlocking { client.lastSend?.join() }
        // Refused posts are recorded too, so only bodies answered with 200 count as sent.
        return server.requests.filter { it.third == 200 }.map { JSONObject(it.second) }
    }

    private fun JSONObject.actions() = getJSONArray("actions").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun stored() = client.database.oldest(WAConfig.SEND_ACTIONS_LIMIT)

    @Test
    fun loggedItemsArriveAsOneBatchAndEndSessionClearsTheImpress() {
        start()
        server.status = 500
        SznStats.logEventStart(cz.obrirel.stats.SznEvent.createEvent("session").apply { this["source"] = "push" })
        SznStats.logImpress("home") { url = "https://x/"; premises = longArrayOf(3, 7) }
        SznStats.logEvent("click") { this["button"] = "ok" }
        SznStats.logError("crash", "trace")
        // Waits for the failing send, so the status change below cannot affect it.
        sent()
        server.status = 200
        SznStats.logEventEnd(cz.obrirel.stats.SznEvent.createEvent("session"))
        SznStats.logEvent("after")

        val batches = sent()
        val batch = batches.first()
        // gsid_cookie is empty because no SID was loaded.
        assertEquals(listOf("1.1", "Android", "test", "1.0.0", SznStats.installId, ""),
            listOf("version", "os", "app", "app_version", "install_id", "gsid_cookie").map { batch.getString(it) })
        val actions = batches.flatMap { it.actions() }
        assertEquals(listOf("start_session", "impress", "event", "error", "end_session", "event"), actions.map { it.getString("action") })
        val (start, impress, event, error, end, after) = actions
        assertEquals("push", start.getJSONObject("data").getString("source"))
        assertEquals("3,7", impress.getJSONObject("data").getString("premises"))
        // The event, the error and the end session each carry the impression's view, url and id.
        for (carried in listOf(event, error, end)) {
            assertEquals(listOf("home", "https://x/", impress.getString("id")), listOf("view", "url", "id").map { carried.getString(it) })
        }
        assertEquals(listOf("ok", "click"), listOf("button", "action").map { event.getJSONObject("data").getString(it) })
        assertEquals(listOf("crash", "trace"), listOf("label", "stack_trace").map { error.getJSONObject("data").getString(it) })
        assertTrue(event.getJSONObject("data").has("connection_type"))
        // An event after the end session has no id, because ending the session cleared the
        // impression.
        assertFalse(after.has("id"))
        assertTrue(stored().isEmpty())
    }

    private operator fun <T> List<T>.component6() = this[5]

    @Test
    fun requestStaysStoredUntilTheServerAccepts() {
        start()
        server.status = 500
        SznStats.logEvent("first")
        // A refused post leaves the request stored.
        assertEquals(0, sent().size)
        assertEquals(1, stored().size)

        server.status = 200
        SznStats.logEvent("second")
        // Both requests go in one batch, with the older one first.
        assertEquals(listOf("first", "second"), sent().single().actions().map { it.getJSONObject("data").getString("action") })
        assertTrue(stored().isEmpty())
    }

    @Test
    fun headerChangeStartsNewBatch() {
        start()
        server.status = 500
        // Writing straight into the database does not start a send.
        client.database.add(WARequest("{\"app\":\"a\"}", "{\"n\":1}"))
        client.database.add(WARequest("{\"app\":\"a\"}", "{\"n\":2}"))
        client.database.add(WARequest("{\"app\":\"b\"}", "{\"n\":3}"))
        client.database.add(WARequest("{\"app\":\"a\"}", "{\"n\":4}"))
        server.status = 200
        SznStats.logEvent("last")

        val batches = sent()
        // Neighbouring "a" headers share a batch, and the "a" after "b" starts a new one. The
        // logged event uses the client's "test" header.
        assertEquals(listOf("a", "b", "a", "test"), batches.map { it.getString("app") })
        assertEquals(listOf(2, 1, 1, 1), batches.map { it.actions().size })
    }

    @Test
    fun cacheKeepsTheNewestRequests() {
        val database = WADatabase(app)
        database.writableDatabase.apply {
            beginTransaction()
            // Fills the table to the limit inside one transaction, with actions 0 to
            // CACHE_MAX_SIZE - 1.
            repeat(WAConfig.CACHE_MAX_SIZE.toInt()) { execSQL("INSERT INTO ${WADatabase.TABLE} (header, action) VALUES ('{}', ?)", arrayOf(it)) }
            setTransactionSuccessful()
            endTransaction()
        }
        // This insert trims the oldest row, action 0, so the table keeps the limit and the oldest
        // rows become 1 and 2.
        database.add(WARequest("{}", "newest"))

        assertEquals(WAConfig.CACHE_MAX_SIZE, database.readableDatabase.compileStatement("SELECT COUNT(*) FROM ${WADatabase.TABLE}").simpleQueryForLong())
        assertEquals(listOf("1", "2"), database.oldest(2).map { it.action })
    }

    @Test
    fun reconnectSendsWhatIsStored() {
        start()
        // Starting an activity starts the client, so Connectivity listens.
        Robolectric.buildActivity(Activity::class.java).create().start()
        server.status = 500
        SznStats.logEvent("queued")
        sent()
        server.status = 200
        // Connecting after the refused post makes the client send what is stored.
        changeNetwork(app, ConnectivityManager.TYPE_WIFI)

        assertEquals(listOf("queued"), sent().single().actions().map { it.getJSONObject("data").getString("action") })
    }

    @Test
    fun locationAndConnectionChangesAreLogged() {
        // With logConnectivity, each connection change is itself stored and sent as an event.
        start(logConnectivity = true)
        Robolectric.buildActivity(Activity::class.java).create().start()
        SznStats.location = Location("gps").apply { latitude = 50.0 }
        // A change to no network is also logged, with connection_type "none".
        changeNetwork(app, null)

        val (location, change) = sent().flatMap { it.actions() }
        assertEquals(listOf("location", "gps", 50.0), listOf(location.getString("action"), location.getString("loc_source"), location.getDouble("loc_lat")))
        assertEquals(listOf("event", "eConnectionChange", "none"),
            listOf(change.getString("action"), change.getJSONObject("data").getString("action"), change.getJSONObject("data").getString("connection_type")))
    }

    @Test
    fun fakeSendsNothingAndEmptiesTheStore() {
        // In fake mode each batch is logged instead of posted, and its requests are still removed.
        start(fake = true)
        SznStats.logEvent("click")

        assertEquals(0, sent().size)
        assertTrue(server.requests.isEmpty())
        assertTrue(stored().isEmpty())
    }
}
