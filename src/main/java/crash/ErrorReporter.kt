/*
 * Passes every throwable straight to AppLogger.reportError and adds nothing of its own.
 */
package crash

import logging.AppLogger

object ErrorReporter {
    fun report(e: Throwable) {
        AppLogger.reportError(e)
    }
}
