/*
 * Answers device feature questions from DeviceInfo.
 */
package support

import device.DeviceInfo

object DeviceUtils {
    /** Writing comments needs a keyboard, which a TV lacks. */
    fun isCommentingSupported(): Boolean = !DeviceInfo.isTv()
}
