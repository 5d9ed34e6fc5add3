/*
 * Shows a card's menu items as a plain AlertDialog list, and maps action ids to drawable icons.
 */
package menu

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import viewmodel.CardMenuItem
import viewmodel.LandscapeCardViewModel
import yo.app.R

/**
 * The card's actions as a list dialog, and the icon of each action.
 */
object ChoiceDialog {
    /**
     * Any id other than the four actions gets the generic card item icon.
     */
    fun getIconRes(id: Int): Int = when (id) {
        LandscapeCardViewModel.SELECT -> R.drawable.ic_card_select
        LandscapeCardViewModel.SURPRISE -> R.drawable.ic_card_surprise
        LandscapeCardViewModel.SHARE -> R.drawable.ic_card_share
        LandscapeCardViewModel.BUY -> R.drawable.ic_money_24dp
        else -> R.drawable.ic_card_item
    }

    /**
     * onSelect gets the position of the tapped row in items, not an action id; titles appear in
     * list order.
     */
    fun create(activity: Activity, items: List<CardMenuItem>, onSelect: (Int) -> Unit): Dialog =
        AlertDialog.Builder(activity)
            .setItems(items.map { it.title }.toTypedArray()) { _, which -> onSelect(which) }
            .create()
}
