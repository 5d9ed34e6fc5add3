/*
 * start loads the ad and shows it only once it has loaded. Every outcome ends in finish, which
 * wraps the status and dispatches the same result object first to the app-wide signal and then to
 * the model's. dispose destroys the ad and drops the model's listeners.
 */
package ads

import adservice.RewardedVideoAd
import android.app.Activity
import rs.core.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult

/**
 * Shows a rewarded video and reports how it ended, on YoModel.ad.rewardedVideoFinish and then on
 * the model's onFinish. A video that fails to load counts as skipped, so the user keeps the reward.
 */
class RewardedVideoFlow(private val activity: Activity) {
    /**
     * Callers reach the ad through getModel only to pause, resume or listen for the finish.
     */
    class Model(private val ad: RewardedVideoAd) {
        val onFinish = Signal<RewardedVideoResult>()

        fun pause() = ad.pause()

        fun resume() = ad.resume()
    }

    private val ad = RewardedVideoAd()
    private val model = Model(ad)

    fun getModel(): Model = model

    fun start() {
        // A load that fails gives SKIPPED; a shown video gives WATCHED when rewarded, else
        // CANCELLED.
        ad.load { loaded ->
            if (!loaded) finish(RewardedVideoResult.SKIPPED)
            else ad.show(activity) { rewarded -> finish(if (rewarded) RewardedVideoResult.WATCHED else RewardedVideoResult.CANCELLED) }
        }
    }

    private fun finish(status: Int) {
        val result = RewardedVideoResult(status)
        YoModel.ad.rewardedVideoFinish.dispatch(result)
        model.onFinish.dispatch(result)
    }

    fun dispose() {
        ad.destroy()
        // The signal keeps no references to callers once the flow is disposed.
        model.onFinish.removeAllListeners()
    }
}
