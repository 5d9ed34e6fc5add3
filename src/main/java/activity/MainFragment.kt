/*
 * Inflates the fragment's layout and, once the view exists, builds a MainWindow for it. The
 * activity's intent goes to the new window, which then decides on a splash ad, is created and
 * opens its menu. The fragment's start, resume, stop and view destruction are passed on to the
 * window in that order. reloadWindow swaps in a fresh window and replays start and resume to match
 * the fragment's current state. Permission results reach the window only for its own request code.
 */
package activity

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.window.MainWindow
import yo.app.R

/**
 * Hosts the main window and drives it through the fragment's life: created with the view, then
 * started, resumed, stopped, and disposed with the view.
 */
class MainFragment : Fragment() {
    /**
     * Set only in createWindow, which runs from onViewCreated; onStart and the later callbacks
     * come after it, so they find the field set.
     */
    lateinit var window: MainWindow
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.main_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        createWindow(view)
    }

    private fun createWindow(view: View) {
        val window = MainWindow(this, view)
        window.container = view.findViewById(R.id.main_scene)
        val intent = requireActivity().intent
        window.onIntentReceived(intent)
        // A user's launch brings a splash ad once the last one has expired.
        window.splashAdPending = IntentUtil.isUserEntrance(intent) && window.isPsiDisplayExpired()
        // The field points at the new window before create runs, so reloadWindow and permission
        // results reach this window from then on.
        this.window = window
        window.create()
        window.startMenu()
    }

    override fun onStart() {
        super.onStart()
        window.start()
    }

    override fun onResume() {
        super.onResume()
        window.resume()
    }

    override fun onStop() {
        // The window stops before the fragment's own stop, and is disposed below before the view
        // goes, while its views are still attached.
        window.stop()
        super.onStop()
    }

    override fun onDestroyView() {
        window.dispose()
        super.onDestroyView()
    }

    /** Replaces the window with a new one in the fragment's current state. */
    fun reloadWindow() {
        window.dispose()
        createWindow(requireView())
        // A new window starts neither started nor resumed, so its state is replayed: a reload
        // while resumed calls start and then resume, and a reload while only started calls start
        // alone.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) window.start()
        if (isResumed) window.resume()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for any other request code are ignored.
        if (requestCode == MainWindow.PERMISSIONS_REQUEST) window.onPermissionsResult(grantResults)
    }

    fun openCamera() {
        startActivity(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
    }

    fun openGallery() {
        startActivity(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
    }

    /**
     * requireView throws IllegalStateException when the fragment has no view.
     */
    fun wizardHost(): ViewGroup = requireView().findViewById(R.id.main_wizard_host)
}
