/*
 * Setup options handed to SznStatsCore; requestNewSid defaults to true.
 */
package cz.obrirel.stats

data class SznStatsConfig(val advertisingIdEnabled: Boolean, val requestNewSid: Boolean = true)
