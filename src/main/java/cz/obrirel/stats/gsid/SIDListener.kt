package cz.obrirel.stats.gsid

/**
 * Listener for SID responses.
 */
interface SIDListener {

	/**
	 * No GSID provider available
	 */
	fun onSidNotAvailable()

	/**
	 * Called when GSID was loaded
	 * @param sid Loaded Sid object
	 */
	fun onSidLoaded(sid: SID)

	/**
	 * Called in case of exception when GSID was loaded
	 * @param exception e Exception
	 */
	fun onSidError(exception:Exception)
}
