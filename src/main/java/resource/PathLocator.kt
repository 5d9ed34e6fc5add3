/*
 * Opens an asset by its path through the app context's AssetManager.
 */
package resource

import tf.ContextHolder

/**
 * A path into the app's assets, e.g. "ui/ui_atlas.png".
 */
data class PathLocator(val path: String) : ResourceLocator {
    override fun open() = ContextHolder.getContext().assets.open(path)
}
