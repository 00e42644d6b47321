/*
 * Returns a new random UUID as its 36-character hyphenated string.
 */
package cz.obrirel.stats.utils

import java.util.UUID

object UUIDGenerator {
    fun generateUUID(): String = UUID.randomUUID().toString()
}
