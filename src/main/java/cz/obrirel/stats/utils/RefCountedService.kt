package cz.obrirel.stats.utils

import android.util.Log

/**
 * Reference counter able to handle multiple [start] and [stop] invocations.
 * The [onStart] is invoked on first [start] call, then every [start] invokes counter increment.
 * On the other hand every [stop] call decrements the counter and [onStop] is triggered
 * only once it drops to zero.
 */
open class RefCountedService {

	private var sessionCount = 0 // number of active sessions

	fun start() {
		if (++sessionCount > 1) {
			Log.d(javaClass.simpleName, "Starting, but session is already started: $sessionCount")
			return
		}
		onStart()
	}

	fun stop() {
		if (--sessionCount > 0) {
			Log.d(javaClass.simpleName, "Stopping, but another session is running: $sessionCount")
			return
		}
		onStop()
	}

	protected open fun onStart() {}

	protected open fun onStop() {}
}
