/*
 * Builds a single-choice dialog from the model's items and writes the chosen item's id into
 * selectedId.
 */
package ui

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import viewmodel.BindingDialogModel

/**
 * Lists the location choices of the model; a choice becomes its selectedId.
 */
class GeoLandscapeDialog(private val model: BindingDialogModel, private val activity: Activity) {
    var dismissOnSelect = false

    fun create(): Dialog {
        val items = model.items
        // Is -1 when selectedId matches no item, so no row starts checked.
        val selected = items.indexOfFirst { it.id == model.selectedId.getValue() }
        return AlertDialog.Builder(activity)
            .setTitle(model.title)
            .setSingleChoiceItems(items.map { it.summary }.toTypedArray(), selected) { dialog, which ->
                model.selectedId.setValue(items[which].id)
                // Otherwise the dialog stays open after a choice.
                if (dismissOnSelect) dialog.dismiss()
            }
            .create()
    }
}
