package cz.obrirel.stats

import cz.obrirel.stats.utils.Data

//TODO dodelat get a remove, abychom mohli pridat parametry i k puvodnim udalostem

abstract class SznBaseEvent {
    var allowJSONObjectParams: Boolean = false
    var isTypedJsonOutput: Boolean = false

    var params = Data()
        protected set

    /**
     * Returns this so calls can be chained; set() below allows event[key] = value.
     */
    open fun addParam(key: String, o: Any?): SznBaseEvent {
        params.put(key, o)
        return this
    }
    operator fun set(key: String, o: Any?) {
        addParam(key, o)
    }
}
