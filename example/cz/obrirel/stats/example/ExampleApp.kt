/*
 * Sets up statistics for the example. On creation, the application points SID requests and hits at
 * one local HTTP base and registers a single WebAnalytics client. The activity then logs an event
 * when it is created and an impression on each resume.
 */
package cz.obrirel.stats.example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.gsid.SIDProvider
import cz.obrirel.stats.wastatsclient.Host
import cz.obrirel.stats.wastatsclient.WAConfig
import cz.obrirel.stats.wastatsclient.WAStatsClient

/**
 * The example app: it points the library at the local stand-in server (stubs/StatsStubServer.java)
 * and hands it a WebAnalytics client.
 */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val server = "http://127.0.0.1:" + System.getProperty("stub.port", "8765")
        SIDProvider.sidRequestUrl = "$server/app/sid"
        SznStats.withClients(this, WAStatsClient(this, WAConfig("example", Host.Custom("$server/app/hit"))))
    }
}

class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SznStats.logEvent("exampleCreated") { this["screen"] = "main" }
    }

    override fun onResume() {
        super.onResume()
        SznStats.logImpress("example") { url = "app://example/main" }
    }
}
