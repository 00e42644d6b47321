package cz.obrirel.stats.gsid

/**
 * Represents the basic information about the SID - the identifier and the expiration time.
 * This is basically the object representation of the `sid` cookie from WebAnalytics. See [sidCookie], [id]
 * and [expirationTimeMs] to know more.
 */
data class SID(val sidCookie: String, val localUpdateTime: Long, val originPackageId: String) {
    val isEmpty: Boolean get() = sidCookie.isEmpty()
    val isNotEmpty: Boolean get() = !isEmpty

    val sidValue: String = sidCookie.split(";").firstOrNull()?.removePrefix("sid=") ?: ""

    private val values = mutableMapOf<String, String>().apply {
        if (sidValue.isBlank()) {
            return@apply
        }
        sidValue.split("|").forEach { parts ->
            parts.split("=").let {
                if (it.size == 2) {
                    put(it[0], it[1])
                }
            }
        }
    }

    /**
     * SID value to be consumed by the gadget
     */
    val id: String
        get() = values["id"] ?: ""

    /**
     * @return: The timestamp of SID creation in milliseconds
     */
    val createTimeMs: Long
        get() = values["t"]?.let {
            try {
                (it.toDouble() * 1000).toLong()
            } catch (_: Exception) {
                0
            }
        } ?: 0

    /**
     * @return: The timestamp of SID expiration in milliseconds
     */
    val expirationTimeMs: Long
        get() = values["te"]?.let {
            try {
                (it.toDouble() * 1000).toLong()
            } catch (_: Exception) {
                0
            }
        } ?: 0
}
