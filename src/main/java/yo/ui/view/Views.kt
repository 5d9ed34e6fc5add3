/*
 * Builds small composite Android views in code. Each is a LinearLayout that adds its child widgets
 * in init and exposes their text and state through plain setters and properties, so callers never
 * touch the children.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

/**
 * A spinner with a message, over the screen. A cancelable one goes away when tapped; it always
 * takes the taps so the screen below can't be used meanwhile.
 */
class ProgressView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val textView = TextView(context)

    init {
        addView(ProgressBar(context))
        addView(textView)
        // Installing a listener even when not cancelable makes the view clickable, so taps are
        // consumed and do nothing.
        setCancelable(false)
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setCancelable(cancelable: Boolean) {
        // Each call replaces the listener and captures the flag, so taps hide the view only after
        // a later setCancelable(true).
        setOnClickListener { if (cancelable) visibility = GONE }
    }
}

/**
 * A setting row: its title above its summary.
 */
class PropertyView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        addView(titleView)
        addView(summaryView)
    }

    var title: String?
        get() = titleView.text?.toString()
        set(value) { titleView.text = value }

    var summary: String?
        get() = summaryView.text?.toString()
        set(value) { summaryView.text = value }

    fun setTopBottomPadding(padding: Int) {
        // Keeps the current left and right padding and sets top and bottom to the same value, in
        // pixels.
        setPadding(paddingLeft, padding, paddingRight, padding)
    }
}

/**
 * A switch with an optional summary line below it.
 */
class YoSwitch(context: Context) : LinearLayout(context) {
    private val switch = SwitchCompat(context)
    private val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        addView(switch)
        addView(summaryView)
    }

    var summary: String?
        get() = summaryView.text?.toString()
        set(value) {
            summaryView.text = value
            // Only null hides the line; an empty string keeps it visible.
            summaryView.visibility = if (value == null) GONE else VISIBLE
        }

    /**
     * Reads and writes the inner switch, so setting a new value fires any listener given to
     * setOnCheckedChangeListener.
     */
    var isChecked: Boolean
        get() = switch.isChecked
        set(value) { switch.isChecked = value }

    fun setText(text: String) {
        switch.text = text
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        switch.setOnCheckedChangeListener(listener)
    }
}
