package cz.obrirel.stats.gsid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

internal class SIDResponseReceiver(private val callback: (SID) -> Unit): BroadcastReceiver() {

	companion object {

		const val LOGTAG = "SznStats:SIDResponse"

		/** SID response action broadcast */
		const val ACTION_SID_RESPONSE = "cz.obrirel.stats.sid.ACTION_SID_RESPONSE_2"

		/** Package ID name extra */
		const val EXTRA_PACKAGE = "_extra_package"

		/** Gadget SID token extra (full cookie) */
		const val EXTRA_SID = "_extra_sid"

		/** Time of SID creation in application upon request from importing application */
		const val EXTRA_SID_LOCAL_UPDATE_TIME = "_extra_sid_local_update_time"
	}

	override fun onReceive(context: Context, intent: Intent) {
		if (ACTION_SID_RESPONSE != intent.action) {
			return
		}

		val packageName = intent.getStringExtra(EXTRA_PACKAGE)
		Log.d(LOGTAG, "Response action from: $packageName")
		if (packageName == context.packageName) {
			// We don't want responses from self.
			return
		}

		val sidToken = intent.getStringExtra(EXTRA_SID)
		val sidLocalUpdateTime = intent.getLongExtra(EXTRA_SID_LOCAL_UPDATE_TIME, 0)

		if (!sidToken.isNullOrEmpty()) {
			callback.invoke(SID(sidToken, sidLocalUpdateTime, packageName ?: ""))
		}
	}
}
