/*
 * Base class for guide controllers: subclasses set active, and callers read it through
 * activeRequest.
 */
package guide

import androidguide.GuideRequest

/**
 * Shows guides, one at a time; the one on screen is the active request.
 */
abstract class GuideController {
    protected var active: GuideRequest? = null

    fun activeRequest(): GuideRequest? = active
}
