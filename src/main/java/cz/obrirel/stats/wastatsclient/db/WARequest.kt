package cz.obrirel.stats.wastatsclient.db

/**
 * One WA request: its header and action JSON, and the id its store gave it.
 */
data class WARequest(val header: String, val action: String, val id: Long = 0)
