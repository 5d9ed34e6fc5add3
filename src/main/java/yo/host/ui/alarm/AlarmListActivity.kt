/*
 * Shows a screen titled for the alarm clock, with a centered text saying there are no alarms; the
 * view is built in code from translated strings, without a layout resource.
 */
package yo.host.ui.alarm

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import i18n.ResourceStrings

/**
 * The alarm clock's list of alarms; none are set yet.
 */
class AlarmListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = ResourceStrings.translate("Alarm clock")
        val text = TextView(this)
        text.text = ResourceStrings.translate("No alarms")
        text.gravity = Gravity.CENTER
        setContentView(text)
    }
}
