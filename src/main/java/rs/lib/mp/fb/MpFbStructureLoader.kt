/*
 * Creates the load task without starting it; the caller starts it and then reads structure.
 */
package rs.lib.mp.fb

import resource.ResourceLocator

object MpFbStructureLoader {
    /**
     * A task reading the binary structure of the given type, e.g. "FbTextureAtlas".
     */
    fun load(locator: ResourceLocator, type: String) = MpFbStructureLoadTask(locator, type)
}
