/*
 * Collects app, device and install identifiers for a stats SDK and forwards lifecycle signals,
 * location changes and events to every SznStatsClient in the given list, in list order.
 * Construction runs in a fixed order. Property initializers first query a content provider for a
 * phone id and read package info. Then the init block loads the advertising and install ids and
 * chains lambdas onto the Application for activity start, stop, resume and pause. Those lambdas
 * notify the clients and start or stop the SID provider. Persistent values live in two
 * SharedPreferences files, and the install id has a file of its own.
 */
package cz.obrirel.stats.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.location.Location
import android.net.Uri
import android.os.Build
import android.util.Log

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import cz.obrirel.stats.SznBaseEvent
import cz.obrirel.stats.SznEvent
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.SznStatsClient
import cz.obrirel.stats.SznStatsConfig
import cz.obrirel.stats.gsid.SID
import cz.obrirel.stats.gsid.SIDListener
import cz.obrirel.stats.gsid.SIDProvider
import cz.obrirel.stats.utils.UUIDGenerator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SznStatsCore(
    private val context: Application,
    val sznStatsConfig: SznStatsConfig,
    private val clients: List<SznStatsClient>
) {
    /**
     * Filled while the object is built, by a blocking content provider query; it stays null when
     * the provider returns nothing or the query throws.
     */
    var sznPhoneId: String? = loadSznPhoneId()

    var rusId: Long? = null
    var location: Location? = null
        set(value) {
            field = value
            for (client: SznStatsClient in clients) {
                client.onLocationChanged(value)
            }
        }
    var abTest: String? = null
    var euconsent: String? = null
    var said: String? = null
    val deviceInfo = DeviceInfo(context)
    val platform = "Android"
    /**
     * Falls back to "-1.-1.-1" when the package lookup throws NameNotFoundException.
     */
    val appVersion: String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
    } catch (nnfe: PackageManager.NameNotFoundException) {
        "-1.-1.-1"
    }
    val appPackageName: String = context.packageName
    /**
     * -1 means the package lookup failed; the same fallback is used for appLastUpdateTime.
     */
    val appFirstInstallTime: Long = try {
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    } catch (nnfe: PackageManager.NameNotFoundException) {
        -1
    }
    val appLastUpdateTime: Long = try {
        context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    } catch (nnfe: PackageManager.NameNotFoundException) {
        -1
    }
    /**
     * Starts empty; only loadAdvertisingId and loadInstallId set these, because the setters are
     * private.
     */
    var advertisingId: String = ""
        private set
    var installId: String = ""
        private set

    private val sidProvider: SIDProvider = SIDProvider(context, sznStatsConfig.requestNewSid)
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCE_SZN_STATS, Context.MODE_PRIVATE)
    /**
     * Computed once, on first access. It is true when either the FLAG_SYSTEM bit or the
     * FLAG_UPDATED_SYSTEM_APP bit is set in the application flags.
     */
    private val isAppPreInstalled by lazy {
        try {
            val info: ApplicationInfo =
                context.packageManager.getPackageInfo(context.packageName, 0).applicationInfo!!
            (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 || (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        } catch (ex: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The initializers above have already run, so preferences and sidProvider exist before any
     * lambda registered here can use them.
     */
    init {
        if (sznStatsConfig.advertisingIdEnabled) {
            loadAdvertisingId()
        }
        loadInstallId()

        context.onActivityStarted {
            for (client: SznStatsClient in clients) {
                client.onStart()
            }
            // Runs on every activity start, after the clients' onStart, so a preinstalled app logs
            // its start event each time.
            checkPreInstalledApp()
        }.onActivityStopped {
            for (client: SznStatsClient in clients) {
                client.onStop()
            }
        }.onActivityResumed {
            // The SID provider is active only between resume and pause.
            sidProvider.start()
            for (client: SznStatsClient in clients) {
                client.onResume()
            }
        }.onActivityPaused {
            sidProvider.stop()
            for (client: SznStatsClient in clients) {
                client.onPause()
            }
        }
    }

    /**
     * forceGA is passed unchanged to each client; the clients decide what it means.
     */
    fun logEvent(event: SznBaseEvent, forceGA: Boolean) {
        for (client: SznStatsClient in clients) {
            client.logEvent(event, forceGA)
        }
    }

    fun logEventStart(event: SznBaseEvent) {
        for (client: SznStatsClient in clients) {
            client.logEventStart(event)
        }
    }

    fun logEventEnd(event: SznBaseEvent) {
        for (client: SznStatsClient in clients) {
            client.logEventEnd(event)
        }
    }

    val sid: SID get() = sidProvider.sid

    /**
     * A missing or null stored value reads as an empty string. apply() writes to disk
     * asynchronously.
     */
    var installReferrer: String
        get() = preferences.getString(KEY_REFERRER, "") ?: ""
        set(referrer) {
            preferences.edit().putString(KEY_REFERRER, referrer).apply()
        }

    fun addSidListener(sidListener: SIDListener) {
        sidProvider.addSidListener(sidListener)
    }

    fun removeSidListener(sidListener: SIDListener) {
        sidProvider.removeSidListener(sidListener)
    }

    /**
     * Stored in the "webAnalPrefs" file rather than SznStatsPrefs; an unset value reads as
     * SznStats.PARTNER_ID_EMPTY.
     */
    var partnerId: Int
        get() = context.getSharedPreferences(PREFERENCE_OLD_WEBANAL, Context.MODE_PRIVATE)
            .getInt(KEY_PARTNER_ID, SznStats.PARTNER_ID_EMPTY)
        set(partnerId) {
            context.getSharedPreferences(PREFERENCE_OLD_WEBANAL, Context.MODE_PRIVATE).edit()
                .putInt(KEY_PARTNER_ID, partnerId).apply()
        }

    private fun checkPreInstalledApp() {
        if (isAppPreInstalled) {
            logPreInstalledAppStart()
        }
    }

    /**
     * Reads column 0 of the first row when the cursor has rows. Any exception is logged and yields
     * null.
     */
    private fun loadSznPhoneId(): String? {
        val URI_PHONE_ID: Uri = Uri.Builder().scheme("content")
            .authority("cz.obrirel.phone.stats.PhoneIdContentProvider").path("getPhoneId")
            .build()

        var phoneId: String? = null
        try {
            val cursor: Cursor? =
                context.contentResolver.query(URI_PHONE_ID, null, null, null, null)
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    phoneId = cursor.getString(0)
                }
                cursor.close()
            }
        } catch (ex: Exception) {
            Log.e(LOGTAG, ex.toString())
        }
        return phoneId
    }

    /**
     * The cached id is loaded first, so advertisingId is usable at once. The coroutine then
     * fetches a fresh id off the main thread.
     */
    private fun loadAdvertisingId() {
        val preferences: SharedPreferences =
            context.getSharedPreferences(PREFERENCE_OLD_WEBANAL, Context.MODE_PRIVATE)
        advertisingId = preferences.getString(KEY_AAID, "") ?: ""

        GlobalScope.launch {
            try {
                val adInfo: AdvertisingIdClient.Info =
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                val limitAdTrack: Boolean = adInfo.isLimitAdTrackingEnabled
                val aaid: String? = adInfo.id

                // When ad tracking is limited or the id is null, the cached value is kept.
                if (!limitAdTrack && aaid != null) {
                    // store the id on the main thread
                    withContext(Dispatchers.Main) {
                        preferences.edit().putString(KEY_AAID, aaid).apply()
                        advertisingId = aaid
                    }
                }
            } catch (ex: Exception) {
                Log.e(LOGTAG, ex.toString())
            }
        }
    }

    /**
     * The preferences file is named with the key string itself, so the install id lives apart from
     * the other stored values.
     */
    private fun loadInstallId() {
        val preferences: SharedPreferences =
            context.getSharedPreferences(KEY_INSTALL_ID, Context.MODE_PRIVATE)

        var installId: String? = preferences.getString(KEY_INSTALL_ID, null)

        // A UUID is generated once, on first run, and persisted; later launches read the same id
        // back.
        if (installId == null) {
            installId = UUIDGenerator.generateUUID()
            preferences.edit().putString(KEY_INSTALL_ID, installId).apply()
        }

        // this. is needed because the local variable shadows the property.
        this.installId = installId
    }

    private fun logPreInstalledAppStart() {
        // Spaces become underscores in manufacturer and model, for example "Pixel 7" becomes
        // "Pixel_7"; product and brand are sent as they are.
        val event: SznBaseEvent = SznEvent.createEvent(EVENT_PREINSTALLED_APP_START)
            .addParam("manufacturer", Build.MANUFACTURER.replace(" ", "_"))
            .addParam("model", Build.MODEL.replace(" ", "_")).addParam("product", Build.PRODUCT)
            .addParam("brand", Build.BRAND)
        logEvent(event, false)
    }

    /**
     * The preference file and key names must stay the same, or values stored earlier can no longer
     * be read.
     */
    companion object {
        private const val LOGTAG = "SznStatsCore"

        private const val PREFERENCE_SZN_STATS = "SznStatsPrefs"
        private const val PREFERENCE_OLD_WEBANAL = "webAnalPrefs"

        private const val KEY_REFERRER = "install_referrer"
        private const val KEY_AAID = "webAnalAaid"
        private const val KEY_INSTALL_ID = "webAnalInstallId"
        private const val KEY_PARTNER_ID = "webAnalPartnerId"

        const val EVENT_ERROR = "error"
        const val EVENT_DATA_STACK_TRACE = "stack_trace"
        const val EVENT_IMPRESS_PREFIX = "impress_"

        const val EVENT_PREINSTALLED_APP_START = "preinstalledAppStart"
    }
}
