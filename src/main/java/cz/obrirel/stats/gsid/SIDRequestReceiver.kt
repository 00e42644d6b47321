package cz.obrirel.stats.gsid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import cz.obrirel.stats.SznStats

/**
 * An implementation of BroadcastReceiver, receiving SID verification
 * request from other applications. Register it in your
 * [Manifest] if you want to use GSID in your application.
 */
class SIDRequestReceiver : BroadcastReceiver() {

	companion object {

		private const val LOGTAG = "SznStats:SIDRequest"

		/** SID request action broadcast  */
		const val ACTION_SID_REQUEST = "cz.obrirel.stats.sid.ACTION_SID_REQUEST_2"
	}

	override fun onReceive(context: Context, intent: Intent) {
		if (ACTION_SID_REQUEST != intent.action) {
			return
		}

		Log.d(LOGTAG, "Sid request from ${context.packageName}")
		try {
			val sid = SznStats.sid
			if (!sid.isEmpty) {
				Log.d(LOGTAG, "REQUEST accepted: response is %s".format(sid))
				SIDProvider.publishSid(context, sid)
			}
		} catch (e:Exception) {
			Log.e(LOGTAG, e.toString())
		}
	}
}
