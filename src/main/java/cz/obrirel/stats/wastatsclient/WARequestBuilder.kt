/*
 * Builds the JSON payloads that the WA stats client stores as WARequest objects. Each public
 * create method pairs a header with an action object and turns both into strings. The header holds
 * config and SznStats app and device fields. Each action starts from prepareBaseAction, then gets
 * an action name, a data object with connection info, and impress parameters. The impress
 * parameters come from the shared WAImpressParams.current state, so call order matters: an impress
 * replaces that state with a new id, end session attaches it and then clears it, and every other
 * action attaches whatever is current.
 */
package cz.obrirel.stats.wastatsclient

import android.text.TextUtils
import cz.obrirel.stats.ActionError
import cz.obrirel.stats.ActionEvent
import cz.obrirel.stats.ActionImpress
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.connectivity.ConnectionInfo
import cz.obrirel.stats.connectivity.Connectivity
import cz.obrirel.stats.utils.Data
import cz.obrirel.stats.utils.UUIDGenerator
import cz.obrirel.stats.wastatsclient.db.WARequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Prepares a request with an action.
 */
internal class WARequestBuilder {

    /**
     * The data is converted by WAData.convertData before it is serialized, and the impress
     * parameters current at this moment, if any, are attached to the action.
     */
    fun createStartSession(config: WAConfig, data: Data, connectionInfo: ConnectionInfo): WARequest {
        val header = prepareHeader(config)
        val action = createStartSessionAction(config, WAData.convertData(data), connectionInfo)
        return WARequest(header.toString(), action.toString())
    }

    fun createEndSession(config: WAConfig, connectionInfo: ConnectionInfo): WARequest {
        val header = prepareHeader(config)
        // An empty Data is converted for the payload. Building this request also clears the shared
        // impress state, so later actions carry no view, url or id until the next impress.
        val action = prepareEndSessionAction(config, WAData.convertData(Data()), connectionInfo)
        return WARequest(header.toString(), action.toString())
    }

    /**
     * Building an impress request replaces the shared impress state as a side effect, whether or
     * not the request is ever sent.
     */
    fun createImpress(config: WAConfig, action: ActionImpress, connectionInfo: ConnectionInfo): WARequest {
        val header = prepareHeader(config)
        val actionJson = prepareImpressAction(config, action, connectionInfo)
        return WARequest(header.toString(), actionJson.toString())
    }

    fun createEvent(config: WAConfig, action: ActionEvent, connectionInfo: ConnectionInfo): WARequest {
        val header = prepareHeader(config)
        val actionJson = prepareEventAction(config, action, connectionInfo)
        return WARequest(header.toString(), actionJson.toString())
    }

    fun createError(config: WAConfig, action: ActionError, connectionInfo: ConnectionInfo): WARequest {
        val header = prepareHeader(config)
        val actionJson = prepareErrorAction(config, action, connectionInfo)
        return WARequest(header.toString(), actionJson.toString())
    }

    fun createConnectionChange(config: WAConfig, connectionInfo: ConnectionInfo): WARequest {
        val header = prepareHeader(config)
        val action = prepareConnectionChangeAction(config, connectionInfo)
        return WARequest(header.toString(), action.toString())
    }

    /**
     * The action has no data object and no connection info; location fields appear only through
     * prepareBaseAction, and only when SznStats.location is non-null.
     */
    fun createLocationChange(config: WAConfig): WARequest {
        val header = prepareHeader(config)
        val action = prepareLocationAction(config)
        return WARequest(header.toString(), action.toString())
    }

    /**
     * The header is rebuilt on every call, so it always reflects the SznStats values current at
     * that moment.
     */
    private fun prepareHeader(config: WAConfig): JSONObject {
        val header = JSONObject()
        header.put("version", WA_VERSION)
        header.put("os", SznStats.platformString)
        header.put("os_version", SznStats.deviceInfo.osVersion)
        header.put("app", config.appName)
        header.put("app_version", SznStats.appVersion)
        header.put("device_type", SznStats.deviceInfo.basicDeviceType)
        header.put("device_model", SznStats.deviceInfo.deviceModel)
        header.put("device_id", SznStats.deviceInfo.deviceId)
        header.put("advertising_id", SznStats.advertisingId)
        header.put("install_id", SznStats.installId)
        return header
    }

    /**
     * rus_id, said and euconsent_v2 are added only when non-null, and ab only when the string is
     * non-empty; create_tst and random are always present.
     */
    private fun prepareBaseAction(config: WAConfig): JSONObject {
        val action = JSONObject()
        action.put("create_tst", formatTimestamp(System.currentTimeMillis()))
        val rusId = SznStats.rusId
        if (rusId != null) {
            action.put("rus_id", rusId)
        }
        val said = SznStats.said
        if (said != null) {
            action.put("said", said)
        }
        val euconsent = SznStats.euconsent
        if (euconsent != null) {
            action.put("euconsent_v2", euconsent)
        }
        // A fresh UUID is generated for each action, so two otherwise identical actions still
        // differ.
        action.put("random", UUIDGenerator.generateUUID())

        val abTest = SznStats.abTest
        if (abTest.length > 0) {
            action.put("ab", abTest)
        }

        val location = SznStats.location
        if (location != null) {
            // The four location fields are added together or not at all, depending on whether a
            // location exists.
            action.put("loc_source", location.provider)
            action.put("loc_lat", location.latitude)
            action.put("loc_lon", location.longitude)
            action.put("loc_accuracy", location.accuracy)
        }
        return action
    }

    private fun addCurrentImpressParams(action: JSONObject) {
        addImpressParams(action, WAImpressParams.current)
    }

    private fun addNewImpressParams(action: JSONObject, view: String, url: String?) {
        addImpressParams(action, WAImpressParams.getNew(view, url))
    }

    /**
     * A null impressParams adds nothing. Otherwise view and url are skipped when null or empty,
     * but the id is always added.
     */
    private fun addImpressParams(action: JSONObject, impressParams: WAImpressParams?) {
        if (impressParams != null) {
            if (!TextUtils.isEmpty(impressParams.view)) {
                action.put("view", impressParams.view)
            }
            if (!TextUtils.isEmpty(impressParams.url)) {
                action.put("url", impressParams.url)
            }
            action.put("id", impressParams.id)
        }
    }

    private fun addConnectionInfo(data: JSONObject, connectionInfo: ConnectionInfo) {
        val type = connectionInfo.connectionType
        // Every type is sent lowercased; only Cellular is given an operator.
        data.put("connection_type", type.name.lowercase(Locale.US))
        // A cellular connection whose operator id is null or empty still gets connection_type
        // "cellular", but no connection_operator key.
        if (type == Connectivity.ConnectionType.Cellular) {
            val operatorId = connectionInfo.operatorId
            if (!TextUtils.isEmpty(operatorId)) {
                data.put("connection_operator", operatorId)
            }
        }
    }

    private fun createStartSessionAction(config: WAConfig, data: WAData, connectionInfo: ConnectionInfo): JSONObject {
        val action = prepareBaseAction(config)
        val dataJson = JSONObject(data)
        addConnectionInfo(dataJson, connectionInfo)
        action.put("action", ACTION_START_SESSION)
        action.put("data", dataJson)
        addCurrentImpressParams(action)
        return action
    }

    private fun prepareEndSessionAction(config: WAConfig, data: WAData, connectionInfo: ConnectionInfo): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_END_SESSION)
        val dataJson = JSONObject(data)
        addConnectionInfo(dataJson, connectionInfo)
        action.put("data", dataJson)
        addCurrentImpressParams(action)
        // The clear comes after addCurrentImpressParams so that end_session still carries the last
        // impress id; reversing the two steps would send end_session without it.
        WAImpressParams.clear()
        return action
    }

    private fun prepareImpressAction(config: WAConfig, impress: ActionImpress, connectionInfo: ConnectionInfo): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_IMPRESS)
        // The new parameters are stored before the data is built. Events, errors and location
        // actions sent afterwards reuse this impress's id.
        addNewImpressParams(action, impress.view, impress.url)

        val data = WAData.getJsonData(impress)
        addConnectionInfo(data, connectionInfo)
        val query = impress.query
        // A null or empty query leaves the key out.
        if (query != null && query.length > 0) {
            data.put("query", query)
        }
        val premises = impress.premises
        if (premises != null && premises.isNotEmpty()) {
            // The premises are joined with commas and the trailing comma is then removed, e.g. [3,
            // 7] gives "3,7," and then "3,7". The isNotEmpty guard ensures deleteCharAt always has
            // a character to remove.
            val premisesString = StringBuilder()
            for (l in premises) {
                premisesString.append(l).append(',')
            }
            premisesString.deleteCharAt(premisesString.length - 1)
            data.put("premises", premisesString.toString())
        }
        action.put("data", data)
        return action
    }

    private fun prepareEventAction(config: WAConfig, event: ActionEvent, connectionInfo: ConnectionInfo): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_EVENT)
        addCurrentImpressParams(action)

        val data = WAData.getJsonData(event)
        addConnectionInfo(data, connectionInfo)
        // The event's own action name goes inside data, separate from the top-level "event" action
        // type, and is omitted when null or empty.
        if (!TextUtils.isEmpty(event.action)) {
            data.put("action", event.action)
        }
        action.put("data", data)
        return action
    }

    private fun prepareErrorAction(config: WAConfig, error: ActionError, connectionInfo: ConnectionInfo): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_ERROR)
        addCurrentImpressParams(action)

        val data = WAData.getJsonData(error)
        addConnectionInfo(data, connectionInfo)
        // label and stack_trace are each included only when non-empty.
        if (!TextUtils.isEmpty(error.label)) {
            data.put("label", error.label)
        }
        if (!TextUtils.isEmpty(error.stackTrace)) {
            data.put("stack_trace", error.stackTrace)
        }
        action.put("data", data)
        return action
    }

    private fun prepareConnectionChangeAction(config: WAConfig, connectionInfo: ConnectionInfo): JSONObject {
        val action = prepareBaseAction(config)
        // A connection change is sent as a generic event, told apart only by the data action value
        // "eConnectionChange".
        action.put("action", ACTION_EVENT)
        addCurrentImpressParams(action)

        val data = JSONObject()
        data.put("action", ACTION_CONNECTION_CHANGE)
        addConnectionInfo(data, connectionInfo)
        action.put("data", data)
        return action
    }

    private fun prepareLocationAction(config: WAConfig): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_LOCATION)
        addCurrentImpressParams(action)

        return action
    }

    /**
     * The date and the time are formatted separately in UTC and joined with "T", e.g. 0 gives
     * "19700101T00:00:00.000". New SimpleDateFormat instances are created on each call because
     * that class is not thread-safe to share.
     */
    fun formatTimestamp(timestamp: Long): String {

        val utc = TimeZone.getTimeZone("UTC")

        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
        dateFormat.setTimeZone(utc)

        val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        timeFormat.setTimeZone(utc)

        val date = Date(timestamp)

        return dateFormat.format(date) + "T" + timeFormat.format(date)
    }

    companion object {

        /**
         * Sent as the header's "version" field on every request.
         */
        private const val WA_VERSION = "1.1"

        /**
         * These constants are the values of the top-level "action" key, except
         * ACTION_CONNECTION_CHANGE, which is written only inside the data object.
         */
        private const val ACTION_START_SESSION = "start_session"
        private const val ACTION_END_SESSION = "end_session"
        private const val ACTION_IMPRESS = "impress"
        private const val ACTION_EVENT = "event"
        private const val ACTION_ERROR = "error"
        private const val ACTION_CONNECTION_CHANGE = "eConnectionChange"
        private const val ACTION_LOCATION = "location"
    }
}
