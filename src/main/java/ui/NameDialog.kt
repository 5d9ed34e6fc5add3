/*
 * Builds an AlertDialog around a single-line EditText and reports either the trimmed name or a
 * cancel.
 */
package ui

import android.app.Activity
import android.app.Dialog
import android.text.InputFilter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import i18n.ResourceStrings

/**
 * Asks for the user's name. A blank name counts as cancelled.
 */
class NameDialog(private val activity: Activity) {
    /**
     * Called for OK on a blank name, for the Cancel button, and when the dialog is cancelled by
     * back or an outside touch.
     */
    var onCancel: () -> Unit = {}
    var onNameEntered: (String) -> Unit = {}

    fun create(title: String, hint: String, initialValue: String, maxLength: Int): Dialog {
        val edit = EditText(activity)
        edit.id = android.R.id.edit
        edit.hint = hint
        edit.isSingleLine = true
        // The length filter caps typing at maxLength characters.
        edit.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        // Example: a maxLength of 3 turns "Alice" into "Ali".
        edit.setText(initialValue.take(maxLength))
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(edit)
            .setPositiveButton(ResourceStrings.get("OK")) { _, _ ->
                val name = edit.text.toString().trim()
                // Input that is only whitespace trims to empty and counts as a cancel.
                if (name.isEmpty()) onCancel() else onNameEntered(name)
            }
            .setNegativeButton(ResourceStrings.get("Cancel")) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .create()
    }
}
