/*
 * Event naming one user action, logged through SznStats.logEvent.
 */
package cz.obrirel.stats

data class ActionEvent(val action: String): SznBaseEvent()
