/*
 * Wraps the status code a rewarded video ended with and derives whether the reward is due.
 */
package yo.lib.mp.model.ad

/**
 * How a rewarded video ended. A watched or skipped video earns the reward; a cancelled one not.
 */
class RewardedVideoResult(val status: Int) {
    /**
     * Any status but CANCELLED rewards, including a code outside the three constants.
     */
    val isRewarded: Boolean
        get() = status != CANCELLED

    override fun toString(): String = "RewardedVideoResult(status=$status)"

    companion object {
        const val WATCHED = 0
        const val SKIPPED = 1
        const val CANCELLED = 2
    }
}
