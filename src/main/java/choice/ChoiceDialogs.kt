/*
 * Builds a plain AlertDialog whose body is any list adapter, and gives the caller only the index
 * of the tapped row.
 */
package choice

import android.app.Activity
import android.app.Dialog
import android.widget.ListAdapter
import androidx.appcompat.app.AlertDialog

object ChoiceDialogs {
    /** A dialog listing the adapter's rows; a tap gives the row's index and closes it. */
    fun create(activity: Activity, adapter: ListAdapter, onSelect: (Int) -> Unit): Dialog =
        AlertDialog.Builder(activity).setAdapter(adapter) { _, which -> onSelect(which) }.create()
}
