package cz.obrirel.stats.wastatsclient

/**
 * Strict definition of all possible configuration fields.
 * @property host - which host to use, prod, test or custom
 * @property appName - name of the application
 * @property connectionTimeout - default http connection timeout
 * @property readTimeout - default http read timeout
 * @property attempts - default number of attempts to send the data
 * @property keepAlive - default keepAlive parameter of connections
 * @property userAgent - default user agent to be used
 * @property logConnectivity - indicator if the ads connectivity should be logged
 * @property fake - indicator for fake/dry ads requests
 * @property debug - indicator if the connectivity log requests should be also in debug_log
 */
class WAConfig(
    val appName: String,
    val host: Host = Host.Prod(),
    val connectionTimeout: Int = 3000,
    val readTimeout: Int = 3000,
    val attempts: Int = 1,
    val keepAlive: Boolean = false,
    val userAgent: String = "",
    val logConnectivity: Boolean = false,
    val fake: Boolean = false,
    val debug: Boolean = false
) {
    companion object {
        const val CACHE_MAX_SIZE = 10000L
        const val SEND_ACTIONS_LIMIT = 100
        const val SEND_TIMEOUT_MS = 15_000L
        const val SEND_EXPIRATION = 300_000L
    }
}
