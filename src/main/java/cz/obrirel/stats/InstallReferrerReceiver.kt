/*
 * Broadcast receiver that copies the intent's referrer extra into SznStats.installReferrer.
 */
package cz.obrirel.stats

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class InstallReferrerReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = "InstallReferrerReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (intent.hasExtra("referrer")) {
                // A null extra returns early and keeps the earlier referrer; before initialization
                // the setter does nothing.
                SznStats.installReferrer = intent.getStringExtra("referrer") ?: return
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception parsing referrer.", e)
        }
    }
}
