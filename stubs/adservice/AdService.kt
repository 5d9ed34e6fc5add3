// Stands in for the ad service SDK: banner views and native ads, filled with placeholders.
package adservice

import android.content.Context
import android.os.Handler
import android.widget.TextView
import yo.app.R

class AdView(context: Context, val adUnitId: String) : TextView(context) {
    fun load() {
        text = "Ad"
        setBackgroundResource(R.color.main_ad)
    }

    fun destroy() {
        text = ""
    }
}

class NativeAd private constructor(val adUnitId: String) {
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }

    companion object {
        /** Answers on the main thread, as the service does. */
        fun load(context: Context, adUnitId: String, onLoaded: (NativeAd) -> Unit) {
            Handler(context.mainLooper).post { onLoaded(NativeAd(adUnitId)) }
        }
    }
}
