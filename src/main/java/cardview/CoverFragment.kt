/*
 * newInstance passes the landscape id in the arguments. In onCreate, the fragment takes the parent
 * fragment's CoverViewModel, watches its bitmap and hands it the cover state. attach gives it the
 * ImageView to draw into. The observer is removed in onDestroy.
 */
package cardview

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import cardmodel.LandscapeCoverState
import viewmodel.CoverViewModel

/**
 * Shows the cover image in the view it is attached to. The image is loaded by the cover view
 * model of the parent fragment, which this fragment gives the landscape.
 */
class CoverFragment : Fragment() {
    private var imageView: ImageView? = null
    private var viewModel: CoverViewModel? = null
    /**
     * Kept in a field so that onDestroy removes the same instance it added.
     */
    private val bitmapObserver: (Bitmap?) -> Unit = { imageView?.setImageBitmap(it) }

    fun attach(view: View) {
        // Throws ClassCastException if the view is not an ImageView; a bitmap delivered before
        // attach is not shown.
        imageView = view as ImageView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the parent fragment, so the model outlives this fragment and is shared with
        // others asking the same parent.
        val model = ViewModelProviders.of(requireParentFragment()).get(CoverViewModel::class.java)
        viewModel = model
        model.bitmap.observe(bitmapObserver)
        // Throws if the fragment was made without newInstance and lacks the id.
        model.setCoverState(LandscapeCoverState(checkNotNull(requireArguments().getString(KEY_LANDSCAPE_ID))))
    }

    override fun onDestroy() {
        viewModel?.bitmap?.removeObserver(bitmapObserver)
        super.onDestroy()
    }

    companion object {
        private const val KEY_LANDSCAPE_ID = "landscapeId"

        fun newInstance(state: LandscapeCoverState): CoverFragment =
            CoverFragment().apply { arguments = bundleOf(KEY_LANDSCAPE_ID to state.landscapeId) }
    }
}
