/*
 * Factories for the three event kinds; createImpress lets other modules build impressions despite
 * the internal constructor.
 */
package cz.obrirel.stats

object SznEvent {
    fun createImpress(view: String): ActionImpress {
        return ActionImpress(view)
    }

    fun createEvent(action: String): ActionEvent {
        return ActionEvent(action)
    }

    fun createError(label: String, stackTrace: String?): ActionError {
        return ActionError(label, stackTrace)
    }

}
