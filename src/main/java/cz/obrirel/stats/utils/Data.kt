package cz.obrirel.stats.utils

/**
 * Parameters of an event, by name.
 */
class Data : HashMap<String, Any?>()
