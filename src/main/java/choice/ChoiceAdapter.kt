/*
 * Backs a list of SurpriseMenuItem rows with the platform's one-line text item, reusing recycled
 * rows and drawing the icon at the start of the text.
 */
package choice

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import ui.SurpriseMenuItem

/**
 * The rows of a choice list: emoji and label, with the icon in front when there is one.
 */
class ChoiceAdapter(private val context: Context, private val items: List<SurpriseMenuItem>) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): SurpriseMenuItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because the root of simple_list_item_1 is a TextView; recycled rows are
        // reused as they are.
        val view = (convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)) as TextView
        val item = items[position]
        // A null emoji or label is dropped, so a label alone gets no leading space.
        view.text = listOfNotNull(item.emoji, item.label).joinToString(" ")
        // A null icon also clears any icon a recycled row still had.
        view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null)
        return view
    }
}
