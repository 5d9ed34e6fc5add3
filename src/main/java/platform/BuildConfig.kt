/*
 * Process-wide flags held as vars, so they can be changed at run time.
 */
package platform

/**
 * Build switches. A release build keeps these defaults.
 */
object BuildConfig {
    var isDebug = false
    var isLoginEnabled = true
    var rotatorEnabled = false
    var skipRewardedVideo = false
}
