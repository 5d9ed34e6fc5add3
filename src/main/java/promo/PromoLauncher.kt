/*
 * Shows a toast inviting the user to rate the app and marks it shown in preferences, so
 * shouldStart answers false from then on.
 */
package promo

import android.widget.Toast
import appcontext.AppContext
import i18n.ResourceStrings

/**
 * Once, after the user has saved a landscape, invites them to rate the app.
 */
class PromoLauncher {
    fun start() {
        // The flag is written before the toast is shown.
        prefs().edit().putBoolean(KEY, true).apply()
        Toast.makeText(AppContext.getInstance().getContext(), ResourceStrings.translate("Enjoying the app? Rate it in the store."), Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val KEY = "promo.launched"

        private fun prefs() = AppContext.getInstance().getPreferences()

        fun shouldStart() = !prefs().getBoolean(KEY, false)
    }
}
