/*
 * Pairs a connection type with the network operator code reported alongside it.
 */
package cz.obrirel.stats.connectivity

data class ConnectionInfo(
    val connectionType: Connectivity.ConnectionType,
    val operatorId: String
)
