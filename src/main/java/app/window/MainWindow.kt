/*
 * Requests permissions through the hosting fragment under a fixed request code. It keeps one
 * pending callback and answers it with whether every permission was granted. A reload request goes
 * back to the fragment, which replaces this window.
 */
package app.window

import activity.MainFragment
import android.content.pm.PackageManager
import android.view.View
import permission.PermissionCallback
import rs.core.p

/**
 * The app's main window, hosted by MainFragment.
 */
class MainWindow(fragment: MainFragment, view: View) : AndroidWindow(fragment.requireContext(), view, "app") {
    private var permissionCallback: PermissionCallback? = null

    init {
        this.fragment = fragment
    }

    override fun onPsiResult(result: Int) {
        p("MainWindow.onPsiResult(), result=$result")
    }

    override fun requestPermissions(permissions: Array<String?>, callback: PermissionCallback?) {
        // Only one callback is kept; a second request before the answer replaces the first.
        permissionCallback = callback
        @Suppress("DEPRECATION")
        fragment.requestPermissions(permissions.filterNotNull().toTypedArray(), PERMISSIONS_REQUEST)
    }

    fun onPermissionsResult(grantResults: IntArray) {
        // Empty results, as when the request is cancelled, give false, as does any single denial:
        // [GRANTED, DENIED] gives false.
        permissionCallback?.onResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        // Cleared, so a callback gets at most one answer.
        permissionCallback = null
    }

    override fun onReloadRequested() {
        (fragment as MainFragment).reloadWindow()
    }

    companion object {
        const val PERMISSIONS_REQUEST = 1
    }
}
