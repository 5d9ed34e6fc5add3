/*
 * Reads the current configuration afresh on each call, so the answers follow configuration
 * changes.
 */
package device

import android.content.res.Configuration
import appcontext.AppContext

/**
 * What kind of device this is, from its configuration.
 */
object DeviceInfo {
    private val configuration: Configuration
        get() = AppContext.getInstance().getContext().resources.configuration

    /**
     * The mask keeps only the device-type bits of uiMode, so night mode doesn't affect the result.
     */
    fun isTv(): Boolean = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /** Small screens are used in portrait only. */
    fun isPortraitOnly(): Boolean =
        configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_SMALL
}
