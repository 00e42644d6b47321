/*
 * Checks that two generated peer classes implement the library's SIDListener and
 * connection-listener interfaces and accept the add and clear reference calls. It also checks that
 * the Kotlin map and set facade classes load from kotlin-stdlib and still convert and combine
 * collections as expected.
 */
package cz.obrirel.stats

import cz.obrirel.stats.connectivity.Connectivity
import cz.obrirel.stats.gsid.SIDListener
import mono.cz.seznam.stats.connectivity.Connectivity_IConnectionChangedListenerImplementor
import mono.cz.seznam.stats.gsid.SIDListenerImplementor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BindingsTest {

    @Test
    fun xamarinPeersAreCreated() {
        val peers = listOf(SIDListenerImplementor(), Connectivity_IConnectionChangedListenerImplementor())

        assertTrue(peers[0] is SIDListener)
        assertTrue(peers[1] is Connectivity.IConnectionChangedListener)
        peers.forEach { it.monodroidAddReference(this); it.monodroidClearReferences() }
    }

    @Test
    fun stdlibFacadesServeTheirCallers() {
        for (facade in listOf("kotlin.collections.MapsKt", "kotlin.collections.SetsKt")) {
            // This is the path of the jar or directory the facade class was loaded from.
            assertTrue(Class.forName(facade).protectionDomain.codeSource.location.path.contains("kotlin-stdlib"))
        }
        assertEquals(mapOf("a" to 1), hashMapOf("a" to 1).toMap())
        assertEquals(setOf(1, 2), mutableSetOf(1) + listOf(2))
    }
}
