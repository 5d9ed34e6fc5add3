/*
 * Receives one combined result for a whole permission request.
 */
package permission

fun interface PermissionCallback {
    /** granted: every permission asked for was granted. */
    fun onResult(granted: Boolean)
}
