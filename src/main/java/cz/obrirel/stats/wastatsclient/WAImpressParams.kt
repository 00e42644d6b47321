package cz.obrirel.stats.wastatsclient

import cz.obrirel.stats.utils.UUIDGenerator

/**
 * Class defining impress related parameters of all session messages that should be
 * cleared after session ends.
 */
internal class WAImpressParams(val view: String, val url: String?) {

    val id: String = UUIDGenerator.generateUUID()

    companion object {
        /**
         * Currently active impress data.
         */
        @get:Synchronized
        var current: WAImpressParams? = null
            private set

        /**
         * Returns new impress data object. Do not mix up with instance getter.
         */
        @Synchronized
        fun getNew(view: String, url: String?): WAImpressParams {
            val instance = WAImpressParams(view, url)
            // Creating and publishing happen under one lock, so a concurrent reader of current
            // sees either the old object or the fully built new one. All later messages then share
            // its id.
            current = instance
            return instance
        }

        /**
         * Clears current impress data.
         */
        @Synchronized
        fun clear() {
            current = null
        }
    }

}
