/*
 * View impression event; url, query and premises stay null until set.
 */
package cz.obrirel.stats

@Suppress("MemberVisibilityCanPrivate")
class ActionImpress internal constructor(val view: String) : SznBaseEvent() {
    var url: String? = null
    var query: String? = null
    var premises: LongArray? = null
}
