/*
 * Android ad controllers: a bottom banner, a native popup ad, loading of the splash interstitial,
 * and the dialog that shows it. Each loads only when adsAllowed returns true. The splash flow
 * spans windows through the shared nativeSplashOwner. PopupAdController marks that owner loaded
 * when its ad arrives. SplashAdController, presenting through PresenterHost, clears the mark when
 * its dialog is dismissed and then calls onClose.
 */
package yo.app.view.ads

import activity.MainFragment
import adservice.AdView
import adservice.NativeAd
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import app.window.AndroidWindow
import i18n.ResourceStrings
import yo.app.PresenterHost
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.adsAllowed

/**
 * The banner at the bottom of the window's view, from the ad service.
 */
class AndroidBannerController(private val adUnitId: String, private val context: Context, private val androidView: View) : BannerController() {
    private var adView: AdView? = null

    override fun start() {
        if (!adsAllowed()) return
        val adView = AdView(context, adUnitId)
        // The banner goes into the main_banner container inside the window's view.
        androidView.findViewById<ViewGroup>(R.id.main_banner).addView(adView)
        adView.load()
        this.adView = adView
    }

    override fun dispose() {
        // With no banner, because start never ran or ads were not allowed, there is nothing to
        // remove.
        val adView = adView ?: return
        (adView.parent as ViewGroup).removeView(adView)
        adView.destroy()
        this.adView = null
    }
}

/**
 * Loads a native ad for the window's popup.
 */
class AndroidSimpleNativePopupAdController(fragment: MainFragment) : NativePopupAdController() {
    private var ad: NativeAd? = null

    init {
        // The load starts at construction; its callback stores the ad for dispose to destroy.
        if (adsAllowed()) NativeAd.load(fragment.requireContext(), NATIVE_POPUP_UNIT) { ad = it }
    }

    override fun dispose() {
        ad?.destroy()
        ad = null
    }

    companion object {
        const val NATIVE_POPUP_UNIT = "ca-app-pub-0000000000000000/0000000001"
    }
}

/**
 * Loads the popup splash interstitial (PSI) ad while the window runs, into the app-wide splash ad
 * owner, where it stays until a later window shows it.
 */
class PopupAdController(private val window: AndroidWindow) {
    fun start() {
        if (!adsAllowed()) return
        NativeAd.load(window.getAppContext(), PSI_UNIT) { YoModel.ad.nativeSplashOwner.isLoaded = true }
    }

    /** The loaded ad is the app's, not the window's, so there is nothing of the window's to release. */
    fun dispose() {
    }

    companion object {
        const val PSI_UNIT = "ca-app-pub-0000000000000000/0000000002"
    }
}

/**
 * Opens the loaded splash ad in a dialog; closing it uses the ad up.
 */
class SplashAdController(private val presenterHost: PresenterHost) {
    fun openDialog(onClose: () -> Unit) {
        presenterHost.present { context ->
            val dialog = AlertDialog.Builder(context).setMessage(ResourceStrings.translate("Advertisement"))
                .setPositiveButton(ResourceStrings.translate("Close"), null).create()
            dialog.setOnDismissListener {
                // Cleared on any dismissal, by Close or by back, so the same splash ad is not
                // shown twice.
                YoModel.ad.nativeSplashOwner.isLoaded = false
                onClose()
            }
            dialog
        }
    }
}
