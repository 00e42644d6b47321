package cz.obrirel.stats

import android.app.Application
import android.content.Context
import android.location.Location
import cz.obrirel.stats.core.DeviceInfo
import cz.obrirel.stats.core.SznStatsCore
import cz.obrirel.stats.gsid.SID
import cz.obrirel.stats.gsid.SIDListener

/**
 * Hlavní objekt knihovny pro získávání informací o uživateli i zaznamenávání událostí v aplikačním
 * kódu. Vlastní práci deleguje na objekt `SznStatsCore`.
 *
 */
@Suppress("MemberVisibilityCanPrivate")
object SznStats {

    /**
     * Hodnota partnerského id, pokud žádné není nastaveno.
     */
    const val PARTNER_ID_EMPTY = -1

    /**
     * Null until withClients runs; while it is null, each accessor below returns a default,
     * throws, or ignores the call.
     */
    @Volatile
    private var instance: SznStatsCore? = null

    /**
     * Historické rus id je nahracneo bezpecnym area uuid.
     */
    @Deprecated("Rus id bude v budoucnu odstraneno, pouzivejte SznStats.said")
    var rusId: Long?
        get() = instance?.rusId
        set(value) { instance?.rusId = value }

    /**
     * Seznam UUID generované na úrovni aplikací Seznamu.
     */
    val sznPhoneId : String
        get() = instance?.sznPhoneId ?: ""

    /**
     * Unlike most getters, deviceInfo, sid and config throw instead of returning a default before
     * initialization.
     */
    val deviceInfo: DeviceInfo
        get() = instance?.deviceInfo ?: throw RuntimeException("SznStats not initialized!")
    
    /**
     * Řetězec reprezentující verzi platformy. 
     */
    val platformString: String
        get() = instance?.platform ?: ""
    
    /**
     * Verze aktuální aplikace.
     */
    val appVersion: String
        get() = instance?.appVersion ?: "-1.-1.-1"
    
    /**
     * Package name aktuální aplikace.
     */
    val appPackageName: String
        get() = instance?.appPackageName ?: ""
    
    /**
     * Kdy byla aplikace instalována ve výchozím stavu zařízení pro aktuálního uživatele.
     */
    val appFirstInstallTime: Long
        get() = instance?.appFirstInstallTime ?: -1L
    
    /**
     * Kdy byla aplikace naposledy upravena nebo aktualizována ve výchozím stavu zařízení pro aktuálního uživatele.
     */
    val appLastUpdateTime: Long
        get() = instance?.appLastUpdateTime ?: -1L
    
    /**
     * případný InstallReferrer
     */
    var installReferrer: String
        set(value) {instance?.installReferrer = value}
        get() = instance?.installReferrer ?: ""

    /**
     * Identifikator sezení uživatele
     */
    val sid: SID
        get() = instance?.sid ?: throw RuntimeException("SznStats not initialized!")

    /**
     * Identifikátor zařízení (advertising id). V případě nezískání vrácen prázdný řetězec.
     */
    val advertisingId: String
        get() = instance?.advertisingId ?: ""

    /**
     * Unikátní UUID identifikující aktuální instalaci aplikace.
     */
    val installId: String
        get() = instance?.installId ?: ""

    /**
     * Identifikátor, který může být použit v případě partnerské spolupráce.
     */
    var partnerId: Int
        get() = instance?.partnerId ?: PARTNER_ID_EMPTY
        set(value) {instance?.partnerId = value}

    /**
     * Identifikátor experimentu (A/B testu).
     */
    var abTest: String
        get() = instance?.abTest ?: ""
        set(value) {instance?.abTest = value}

    /**
     * Aktuální ubdata o poloze.
     */
    var location: Location?
        get() = instance?.location
        set(value) {instance?.location = value}

    val config: SznStatsConfig
        get() = instance?.sznStatsConfig ?: throw RuntimeException("SznStats not initialized!")

    /**
     * Like the other setters, assigning before initialization does nothing, and the getter then
     * returns null.
     */
    var euconsent : String?
        get() = instance?.euconsent
        set(value) {instance?.euconsent = value}

    /**
     * Unikátní identifikátor pseudonymního uživatele.
     */
    var said: String?
        get() = instance?.said
        set(value) {instance?.said = value}

    /**
     * Uses SznStatsConfig(true): advertising id enabled and requestNewSid true.
     */
    fun withClients(context: Context, vararg clients: SznStatsClient): SznStatsCore {
        return withClients(context, SznStatsConfig(true), clients.asList())
    }

    fun withClients(context: Context, sznStatsConfig: SznStatsConfig, vararg clients: SznStatsClient): SznStatsCore {
        return withClients(context, sznStatsConfig, clients.asList())
    }

    /**
     * Only the first call builds the core; later calls return it and ignore their config and
     * clients.
     */
    private fun withClients(context: Context, sznStatsConfig: SznStatsConfig, clients: List<SznStatsClient>): SznStatsCore {
        instance?.let {
            return it
        }
        // Checked again under the lock so two concurrent first calls create only one SznStatsCore.
        instance ?: synchronized(this) {
            if (instance == null) {
                // Uses the application context rather than the caller's; the cast throws if it is
                // not an Application.
                instance = SznStatsCore(context.applicationContext as Application,
                        sznStatsConfig,
                        clients)
                return instance!!
            }
        }
        // Reached when another thread set instance while this one waited for the lock.
        return instance!!
    }
    
    /**
     * Zaloguje danou událost [event].
     */
    @JvmOverloads
    fun logEvent(event: SznBaseEvent, forceGA: Boolean = false) {
        // Before initialization the event is dropped; the other log and listener calls behave the
        // same.
        instance?.logEvent(event, forceGA)
    }
    
    /**
     * Zalogává začátek nějaké dlouho trvající akvivity [event].
     * 
     * @see logEventEnd
     */
    fun logEventStart(event: SznBaseEvent) {
        instance?.logEventStart(event)
    }

    /**
     * Zalogává konec nějaké dlouhé aktivity [event].
     * 
     * @see logEventStart
     */
    fun logEventEnd(event: SznBaseEvent) {
        instance?.logEventEnd(event)
    }

    fun logEvent(action: String, block: (ActionEvent.() -> Unit)? = null) {
        val event = SznEvent.createEvent(action)

        // The block runs before logging, so params it sets are sent with the event.
        block?.invoke(event)

        // Logged with forceGA false.
        logEvent(event)
    }

    fun logImpress(viewId: String, block: (ActionImpress.() -> Unit)? = null) {
        val impress = SznEvent.createImpress(viewId)

        block?.invoke(impress)

        logEvent(impress)
    }

    fun logError(errorLabel: String, stackTrace: String?, block: (ActionError.() -> Unit)? = null) {
        val error = SznEvent.createError(errorLabel, stackTrace)

        block?.invoke(error)

        logEvent(error)
    }

    /**
     * Přidá nového listener změn identifikátoru sezení
     */
    fun addSidListener(listener: SIDListener) {
        instance?.addSidListener(listener)
    }

    /**
     * Odebere listener, který přestane být pro změny volán
     */
    fun removeSidListener(listener: SIDListener) {
        instance?.removeSidListener(listener)
    }
}
