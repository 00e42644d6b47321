/*
 * Receiver of logged events; lifecycle and location hooks default to no-ops, so a client must
 * implement only the three logging methods.
 */
package cz.obrirel.stats

import android.location.Location

/**
 * Rozhraní klientů, kterým knihovna předává zaznamenané události.
 *
 */
interface SznStatsClient {
    fun onStart() {}
    fun onStop() {}
    fun onResume() {}
    fun onPause() {}
    fun onLocationChanged(location: Location?) {}
    fun logEvent(baseEvent: SznBaseEvent, forceGA: Boolean)
    fun logEventStart(baseEvent: SznBaseEvent)
    fun logEventEnd(baseEvent: SznBaseEvent)
}
