package cz.obrirel.stats.wastatsclient

import cz.obrirel.stats.SznBaseEvent
import cz.obrirel.stats.utils.Data
import org.json.JSONArray
import org.json.JSONObject

/**
 * Simple wrapper for WA's data params.
 */
class WAData : HashMap<String, Any?>() {

    companion object {
        fun convertData(data: Data?): WAData {
            val waData = WAData()
            data ?: return waData

            data.forEach { (key, value) ->
                waData[key] = value?.toString()
            }

            return waData
        }

        private fun getJsonData(data: Data?, canContainJsonParams: Boolean): JSONObject {
            val json = JSONObject()
            if (data != null) {
                for ((key, value) in data) {
                    if (canContainJsonParams && value is JSONObject) {
                        json.put(key, value)
                    } else {
                        json.put(key, value?.toString() ?: "null")
                    }
                }
            }

            return json
        }

        /**
         * Build a [JSONObject] from supplied data. If event [SznBaseEvent.isTypedJsonOutput] returns true, we add a special treatment to
         * nested data structures such as [Array] or [List].
         * In it's classical form it just uses a global approach of typing all the data with [String].
         * @param action: A typed event to build the JSONObject from.
         * @return A JSONObject representation of the data.
         * @see [SznBaseEvent.getParams]
         */
        internal fun getJsonData(action: SznBaseEvent): JSONObject {
            val params = action.params
            return if (action.isTypedJsonOutput) {
                getTypedJsonData(params)
            } else {
                getJsonData(params, action.allowJSONObjectParams)
            }
        }

        /**
         * Build a [JSONObject] from supplied data. This is an "enhanced" implementation of [getJsonData]
         * introduced to be able to output specific types other than [String].
         * When [Array] or [List] is detected it uses special procedure to make the structures acceptable.
         * @param data: The data to make the JSONObject from
         * @return A special JSONObject representation of the data.
         */
        private fun getTypedJsonData(data: Data): JSONObject {
            val json = JSONObject()
            for ((key, value) in data) {
                if (value is Collection<*>) {
                    val array = JSONArray()
                    for (item in value) {
                        array.put(item)
                    }
                    json.put(key, array)
                } else if (value is Array<*>) {
                    val array = JSONArray()
                    for (item in value) {
                        array.put(item)
                    }
                    json.put(key, array)
                } else if (value == null) {
                    json.put(key, JSONObject.NULL)
                } else {
                    json.put(key, value)
                }
            }
            return json
        }
    }
}
