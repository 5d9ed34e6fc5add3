/*
 * Plain holders for a card's button states, dialogs, results, links, switches and toasts.
 */
package carddata

import bundlemap.BundleMap
import viewmodel.CardMenuItem

class ButtonState(val isVisible: Boolean, val text: String?)

/**
 * A question to confirm (message) or a list to choose from (items).
 */
class DialogData(val message: String? = null, val items: List<CardMenuItem>? = null)

/**
 * Closes the card with a result code, the values to return and an optional data uri.
 */
class FinishRequest(val resultCode: Int, val args: BundleMap, val uri: String? = null)

class OpenLinkRequest(val url: String, val args: BundleMap?, val requestCode: Int)

/**
 * An on/off setting of the landscape, saved under its key.
 */
class SwitchItem(val key: String, val text: String, private var checked: Boolean) {
    /**
     * A mutable flag; saving under the key happens elsewhere.
     */
    fun isChecked(): Boolean = checked

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }
}

/**
 * A toast; length in milliseconds.
 */
class ToastData(val text: String, val length: Int) {
    companion object {
        /**
         * ToastUtils.toDuration maps LONG to Toast.LENGTH_LONG and SHORT to Toast.LENGTH_SHORT.
         */
        const val SHORT = 2000
        const val LONG = 3500
    }
}
