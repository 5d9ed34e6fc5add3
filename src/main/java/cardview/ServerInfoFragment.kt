/*
 * Fills one text view with three lines about a landscape. The fragment's arguments carry only the
 * landscape id, and attach rebuilds the cover state from that id on each call. Create it through
 * newInstance, since attach fails without that argument.
 */
package cardview

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import cardmodel.LandscapeCoverState
import i18n.ResourceStrings
import yo.app.R

/**
 * Shows what the server tells of the landscape: its id and whether it is premium or native.
 */
class ServerInfoFragment : Fragment() {
    fun attach(container: ViewGroup) {
        // requireArguments and checkNotNull both throw when the fragment was not made by
        // newInstance.
        val state = LandscapeCoverState(checkNotNull(requireArguments().getString(KEY_LANDSCAPE_ID)))
        val info = state.info
        // Unknown info counts as no: only a true value reads yes.
        fun yesNo(value: Boolean?) = ResourceStrings.get(if (value == true) "yes" else "no")
        // Example: id "abc", premium and not native gives "Id: abc", "Premium: yes" and "Native:
        // no" on three lines.
        container.findViewById<TextView>(R.id.server_info_text).text = listOf(
            ResourceStrings.format("Id: {0}", state.landscapeId),
            ResourceStrings.format("Premium: {0}", yesNo(info?.isPremium())),
            ResourceStrings.format("Native: {0}", yesNo(info?.isNative())),
        ).joinToString("\n")
    }

    companion object {
        private const val KEY_LANDSCAPE_ID = "landscapeId"

        fun newInstance(state: LandscapeCoverState): ServerInfoFragment =
            ServerInfoFragment().apply { arguments = bundleOf(KEY_LANDSCAPE_ID to state.landscapeId) }
    }
}
