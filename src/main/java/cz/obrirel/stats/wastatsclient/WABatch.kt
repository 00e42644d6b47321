package cz.obrirel.stats.wastatsclient

import android.util.Log
import cz.obrirel.stats.gsid.SID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Representation of actions batch to be sent.
 * Simple wrapper around [MutableMap<Long, String>] map, containing actions JSONs, with their request ids as keys.
 *
 * @property header that wraps the actions
 */
class WABatch(val header: String) {

	private val actionsMap = mutableMapOf<Long, String>()
	private var gsid: SID? = null
	private var actionsSizeInBytes = 0

	/** Request ids to remove after successful sending. */
	fun getRequestIds() = actionsMap.keys.toList()

    /** Number of actions in the batch */
    val actionCount: Int
        get() = actionsMap.size

	/**
	 * Adds more actions to be sent.
	 * @param requestId - id of the action
	 * @param action - produced event
	 */
	fun putAction(requestId: Long, action: String) {
		actionsMap[requestId] = action
		actionsSizeInBytes += action.toByteArray().size
	}

	/**
	 * Checks whether new action can be added.
	 * @param newAction - item to be added into batch
	 */
	fun canPutAction(newAction: String) : Boolean {
		return header.toByteArray().size + actionsSizeInBytes + newAction.toByteArray().size < BATCH_SIZE_LIMIT
	}

	/**
	 * Updates gsid of current batch
	 * @param gsid - updated SID
	 */
	fun setGsid(gsid: SID) {
		this.gsid = gsid
	}

	/**
	 * Create a body for the request.
	 * */
	fun toJson(): String? {
		return try {
			val header = JSONObject(this.header)
			header.put("gsid_cookie", gsid?.sidValue)

			val actions = JSONArray()
			actionsMap.values.forEach { actions.put(JSONObject(it)) }

			header.put("actions", actions)
			header.toString()
		} catch (ex: JSONException) {
			Log.e("WABatch", ex.toString())
			null
		}
	}

	companion object {
		/* no more actions fit into the batch once this size in bytes would be reached */
		private const val BATCH_SIZE_LIMIT = 500000
	}
}
