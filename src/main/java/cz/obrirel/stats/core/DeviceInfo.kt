/*
 * Classifies the device and collects its identifiers once, at construction. A TV is detected from
 * the UI mode. Otherwise the smaller screen side in dp separates phones from tablets, and the
 * physical diagonal splits tablets into two size classes.
 */
package cz.obrirel.stats.core

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import kotlin.math.hypot
import kotlin.math.min

class DeviceInfo(context: Context) {

    private companion object {

        // Types of devices
        const val DEVICE_TV = "tv"
        const val DEVICE_PHONE = "phone"
        const val DEVICE_TABLET = "tablet"
        const val DEVICE_TABLET_7 = "tablet_7"
        const val DEVICE_TABLET_10 = "tablet_10"
    }

    val osVersion = "Android_" + Build.VERSION.RELEASE
    val basicDeviceType: String
    val deviceType: String
    val deviceModel = Build.BRAND + "_" + Build.MODEL
    val deviceId: String

    init {
        val resources = context.resources
        // Masking uiMode keeps only the type bits and drops the night-mode bits that share the
        // field.
        if (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) {
            basicDeviceType = DEVICE_TV
            deviceType = DEVICE_TV
        } else {
            val displayMetrics = resources.displayMetrics
            // For example, 1080 by 1920 px at density 2.625 is about 411 by 731 dp, so minSize is
            // 411 and the device is a phone.
            val minSize = min(
                displayMetrics.widthPixels / displayMetrics.density,
                displayMetrics.heightPixels / displayMetrics.density,
            )
            // Differentiates phones and tablets by the smaller screen dimension in dp
            if (minSize > 500) {
                // Each side in inches is pixels over dpi: 1600 by 2560 px at 320 dpi is 5 by 8
                // inches, a diagonal of about 9.43, which gives tablet_10.
                val diagonalInches = hypot(
                    (displayMetrics.widthPixels / displayMetrics.xdpi).toDouble(),
                    (displayMetrics.heightPixels / displayMetrics.ydpi).toDouble()
                )
                basicDeviceType = DEVICE_TABLET
                deviceType = if (diagonalInches < 9) DEVICE_TABLET_7 else DEVICE_TABLET_10
            } else {
                basicDeviceType = DEVICE_PHONE
                deviceType = DEVICE_PHONE
            }
        }
        var deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // ANDROID_ID can be null or empty, and every such device then reports the same placeholder
        // id.
        if (deviceId.isNullOrEmpty()) {
            deviceId = "unknownDeviceId"
        }
        this.deviceId = deviceId
    }
}
