/*
 * Carries one flag for whether a splash ad is ready to be shown.
 */
package yo.lib.mp.model.ad

/**
 * Holds the splash ad; the ad service sets isLoaded once one is ready to show.
 */
class NativeSplashAdOwner {
    var isLoaded = false
}
