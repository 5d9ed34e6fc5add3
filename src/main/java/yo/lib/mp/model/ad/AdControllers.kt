/*
 * Decides whether ads may be requested, from a free licence and consent, and declares the
 * lifecycles that banner and popup ad controllers implement.
 */
package yo.lib.mp.model.ad

import yo.lib.mp.model.YoModel

/** Ads are shown with a free licence and consent to request them. */
fun adsAllowed() = YoModel.licenseManager.isFree() && YoModel.ad.canRequestAds

/**
 * A banner ad in a window.
 */
abstract class BannerController {
    abstract fun start()
    abstract fun dispose()
}

/**
 * A native ad a window may pop up.
 */
abstract class NativePopupAdController {
    abstract fun dispose()
}
