package cz.obrirel.stats.example

import android.os.Looper
import cz.obrirel.stats.SznStats
import java.time.Duration
import java.util.Properties
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.internal.DefaultManifestFactory

/**
 * Runs the example app with Robolectric as its host: creates, resumes, pauses and stops its
 * activity, idling the main looper for the SID wait and the send. Start it with example/run.sh.
 */
@RunWith(ExampleLauncher.Host::class)
class ExampleLauncher {

    /** Reads the example's own manifest instead of the library's. */
    class Host(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        override fun getManifestFactory(config: Config) = DefaultManifestFactory(Properties().apply {
            setProperty("android_merged_manifest", "example/AndroidManifest.xml")
            setProperty("android_resource_apk", "target/example.ap_")
        })
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(2))
        val end = System.currentTimeMillis() + 10_000
        while (SznStats.sid.isEmpty && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(50)
        }
        activity.pause().stop()
        Thread.sleep(1000)
        println("SID: ${SznStats.sid.id}")
        println("phone id: ${SznStats.sznPhoneId}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ExampleLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
