/*
 * Works out once, at construction, what a card needs from a landscape id: its info, its short id
 * and whether it lives on the server. CoverShareController uses the short id to name its files.
 */
package cardmodel

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The landscape a card shows, found by its id among the landscapes the app knows (info is null
 * for an unknown one).
 */
class LandscapeCoverState(val landscapeId: String) {
    /**
     * Looked up once; a landscape added to the collection later is not seen.
     */
    val info: LandscapeInfo? = LandscapeInfoCollection.getOrNull(landscapeId)

    /** The text after the last '/' of the id, e.g. "village" for "landscape/village". */
    val shortId: String = landscapeId.substringAfterLast('/')

    /** Local and content-URL landscapes are not on the server. */
    val isServer: Boolean = !LandscapeInfo.isLocal(landscapeId) && !LandscapeInfo.isContentUrl(landscapeId)

    /** Comments are kept on the server, for the landscapes it knows. */
    fun isCommentingEnabled(): Boolean = isServer && info != null
}
