/*
 * Reads install facts and one-time upgrade flags from the app's shared preferences.
 * installedVersionCode falls back to the running package's version code when the install key is
 * absent, so a fresh install reports its own version. Each flag defaults to false and is written
 * asynchronously with apply.
 */
package yo.core.options

import appcontext.AppContext

/**
 * Install facts and the one-time upgrade flags.
 */
object CoreOptions {
    private val prefs get() = AppContext.getInstance().getPreferences()

    /** The version code the app was first installed with; this version on a new install. */
    fun installedVersionCode(): Int {
        val context = AppContext.getInstance().getContext()
        val current = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        return prefs.getInt("installed_version_code", current)
    }

    fun isDigestPatchApplied(): Boolean = prefs.getBoolean("digest_patch_applied", false)

    fun setDigestPatchApplied(value: Boolean) {
        prefs.edit().putBoolean("digest_patch_applied", value).apply()
    }

    fun isRegionUpgradeApplied(): Boolean = prefs.getBoolean("region_upgrade_applied", false)

    fun setRegionUpgradeApplied(value: Boolean) {
        prefs.edit().putBoolean("region_upgrade_applied", value).apply()
    }
}
