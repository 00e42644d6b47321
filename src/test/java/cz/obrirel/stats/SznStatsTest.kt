/*
 * Robolectric tests of the SznStats entry point. Each test first clears the process-wide core, and
 * most tests then register a RecordingClient whose calls and events lists keep, in order,
 * everything that reached it. The tests cover one-time initialisation and identity values, the
 * defaults and dropped calls before initialisation, device type by screen qualifiers, and how
 * logged items and values the app sets reach clients and preferences. They also cover the
 * install-referrer receiver and how activity lifecycle callbacks reach clients and the chained
 * helpers.
 */
package cz.obrirel.stats

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.location.Location
import android.os.Bundle
import android.os.Looper
import cz.obrirel.phone.stats.PhoneIdContentProvider
import cz.obrirel.stats.core.DeviceInfo
import cz.obrirel.stats.core.SznStatsCore
import cz.obrirel.stats.core.onActivityCreated
import cz.obrirel.stats.core.onActivitySaveInstanceState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SznStatsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val client = RecordingClient()

    @Before
    fun setUp() = resetSznStats()

    @Test
    fun initialisationReadsIdentityOnceAndKeepsTheInstallId() {
        // The advertising id is expected to come from this cached preference value.
        app.getSharedPreferences("webAnalPrefs", Context.MODE_PRIVATE).edit().putString("webAnalAaid", "cached-aaid").apply()
        // Registering the provider gives SznStats a phone id to read; the next test shows the id
        // stays empty without it.
        Robolectric.setupContentProvider(PhoneIdContentProvider::class.java, "cz.obrirel.phone.stats.PhoneIdContentProvider")

        val core = SznStats.withClients(app, client)

        assertSame(core, SznStats.withClients(app, SznStatsConfig(false)))
        assertEquals("1.0.0", SznStats.appVersion)
        assertEquals("cz.obrirel.stats", SznStats.appPackageName)
        assertEquals("Android", SznStats.platformString)
        assertEquals("phone", SznStats.deviceInfo.deviceType)
        assertTrue(SznStats.deviceInfo.osVersion.startsWith("Android_"))
        assertEquals(SznStatsConfig(true), SznStats.config)
        assertEquals("cached-aaid", SznStats.advertisingId)
        // 36 is the length of a UUID string.
        assertEquals(36, SznStats.sznPhoneId.length)
        assertEquals(36, SznStats.installId.length)
        // A second core reads the install id kept in preferences.
        assertEquals(SznStats.installId, SznStatsCore(app, SznStatsConfig(false), emptyList()).installId)
    }

    @Test
    fun beforeInitialisationDefaultsAreReturnedAndCallsDropped() {
        // A partner id set before initialisation is not kept and reads back as PARTNER_ID_EMPTY.
        SznStats.partnerId = 5
        SznStats.logEvent("dropped")
        assertEquals("-1.-1.-1", SznStats.appVersion)
        assertEquals("", SznStats.sznPhoneId)
        assertEquals(SznStats.PARTNER_ID_EMPTY, SznStats.partnerId)
        assertEquals("", SznStats.installReferrer)
        assertNull(SznStats.euconsent)
        // Values with no default throw until a core exists.
        assertThrows(RuntimeException::class.java) { SznStats.deviceInfo }
        assertThrows(RuntimeException::class.java) { SznStats.sid }
        assertThrows(RuntimeException::class.java) { SznStats.config }
        // Without the phone-id provider the id stays empty.
        SznStats.withClients(app, client)
        assertEquals("", SznStats.sznPhoneId)
        // The event logged before initialisation never reached the client.
        assertTrue(client.events.isEmpty())
    }

    @Test
    fun deviceTypeFollowsScreenAndUiMode() {
        // Each qualifier string replaces the screen size, and "+television" adds a TV UI mode. The
        // expected results are w320dp to phone, w600dp to tablet_7 and w800dp to tablet_10.
        val types = listOf("w320dp-h470dp", "w600dp-h960dp", "w800dp-h1280dp", "+television").map {
            RuntimeEnvironment.setQualifiers(it)
            DeviceInfo(app).let { info -> info.basicDeviceType + "/" + info.deviceType }
        }
        assertEquals(listOf("phone/phone", "tablet/tablet_7", "tablet/tablet_10", "tv/tv"), types)
    }

    @Test
    fun loggedItemsReachEveryClientWithTheirParams() {
        val other = RecordingClient()
        SznStats.withClients(app, SznStatsConfig(false), client, other)

        SznStats.logEvent("click") { this["button"] = "ok" }
        SznStats.logImpress("home") { url = "https://x/"; query = "q"; premises = longArrayOf(3, 7); this["p"] = 1 }
        SznStats.logError("crash", "trace") { this["code"] = 42 }
        SznStats.logEvent(SznEvent.createEvent("forced"), forceGA = true)
        SznStats.logEventStart(SznEvent.createEvent("long"))
        SznStats.logEventEnd(SznEvent.createEvent("long"))

        // logEvent, logImpress and logError all reach a client's logEvent. forceGA is true only
        // for the forced event.
        assertEquals(listOf("event false", "event false", "event false", "event true", "eventStart", "eventEnd"), other.calls)
        // Destructuring takes the first three recorded events.
        val (event, impress, error) = client.events
        assertEquals(ActionEvent("click"), event)
        assertEquals(mapOf("button" to "ok"), event.params)
        impress as ActionImpress
        assertEquals(listOf("home", "https://x/", "q", listOf(3L, 7L)), listOf(impress.view, impress.url, impress.query, impress.premises!!.toList()))
        assertEquals(mapOf("p" to 1), impress.params)
        assertEquals(ActionError("crash", "trace"), error)
        assertEquals(mapOf("code" to 42), error.params)
    }

    @Test
    fun valuesTheAppSetsAreKept() {
        SznStats.withClients(app, SznStatsConfig(false), client)
        val location = Location("gps")

        // Setting the location passes it to each client's onLocationChanged.
        SznStats.location = location
        SznStats.partnerId = 7
        SznStats.installReferrer = "utm_source=test"
        SznStats.abTest = "B"
        SznStats.said = "said"

        assertSame(location, client.location)
        // The partner id is also written to preferences under webAnalPartnerId.
        assertEquals(7, app.getSharedPreferences("webAnalPrefs", Context.MODE_PRIVATE).getInt("webAnalPartnerId", -1))
        assertEquals(7, SznStats.partnerId)
        assertEquals("utm_source=test", SznStats.installReferrer)
        assertEquals(listOf("B", "said"), listOf(SznStats.abTest, SznStats.said))
    }

    @Test
    fun installReferrerReceiverStoresTheReferrerOnly() {
        SznStats.withClients(app, SznStatsConfig(false))

        // setPackage delivers the broadcast to this app, and idling the looper runs the receiver.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName).putExtra("referrer", "utm_campaign=x"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("utm_campaign=x", SznStats.installReferrer)

        // An intent with no referrer extra leaves the stored referrer unchanged.
        InstallReferrerReceiver().onReceive(app, Intent("com.android.vending.INSTALL_REFERRER"))
        assertEquals("utm_campaign=x", SznStats.installReferrer)
    }

    @Test
    fun activityLifecycleReachesClients() {
        SznStats.withClients(app, SznStatsConfig(false), client)

        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()

        // setup runs create, start and resume. RecordingClient has no create or destroy callback,
        // so four calls are recorded.
        assertEquals(listOf("start", "resume", "pause", "stop"), client.calls)
    }

    @Test
    fun lifecycleHelpersChainCallbacks() {
        val seen = mutableListOf<String>()
        // Each helper returns the application, so another helper can be chained onto it.
        app.onActivityCreated { seen += "created" }.onActivityDestroyed { seen += "destroyed" }
        app.onActivitySaveInstanceState { _, _ -> seen += "saved" }

        Robolectric.buildActivity(Activity::class.java).setup().saveInstanceState(Bundle()).pause().stop().destroy()

        // Pause and stop record nothing, because no helper was registered for them.
        assertEquals(listOf("created", "saved", "destroyed"), seen)
    }

    @Test
    fun preinstalledAppLogsEachActivityStart() {
        // Setting FLAG_SYSTEM makes the app count as preinstalled.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.apply {
            flags = flags or ApplicationInfo.FLAG_SYSTEM
        }
        SznStats.withClients(app, SznStatsConfig(false), client)

        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().start()

        val starts = client.events.filter { it == ActionEvent(SznStatsCore.EVENT_PREINSTALLED_APP_START) }
        // The start inside setup and the start after stop each log one event.
        assertEquals(2, starts.size)
        assertEquals(setOf("manufacturer", "model", "product", "brand"), starts[0].params.keys)
    }
}
