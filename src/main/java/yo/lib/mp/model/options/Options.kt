/*
 * Reads and stamps ad timestamps and reads debug switches, all from the app preferences fetched
 * fresh on each access. A timestamp never written reads as MpTime.UNSET.
 */
package yo.lib.mp.model.options

import appcontext.AppContext
import platform.BuildConfig
import time.MpTime

private val prefs get() = AppContext.getInstance().getPreferences()

object AdsSettings {
    // Each timestamp holds the time of the last call to its matching stamp method below.
    val psiBuyUnlimitedTimestamp: Long
        get() = prefs.getLong("psi_buy_unlimited_timestamp", MpTime.UNSET)

    val psiDisplayTimestamp: Long
        get() = prefs.getLong("psi_display_timestamp", MpTime.UNSET)

    fun timestampPsiBuyUnlimited() {
        prefs.edit().putLong("psi_buy_unlimited_timestamp", MpTime.now()).apply()
    }

    fun timestampPsiDisplay() {
        prefs.edit().putLong("psi_display_timestamp", MpTime.now()).apply()
    }
}

/**
 * Switches for testing the app, honoured in a debug build only.
 */
object DebugOptions {
    /**
     * Both parts must hold, so outside a debug build the stored value is ignored.
     */
    val isSplashAdsDisabled: Boolean
        get() = BuildConfig.isDebug && prefs.getBoolean("debug.splash_ads_disabled", false)

    val isLandscapesLockingDisabled: Boolean
        get() = BuildConfig.isDebug && prefs.getBoolean("debug.landscapes_locking_disabled", false)
}
