/*
 * Opens the locator's stream, parses it as the named structure type and stores the result,
 * finishing with an RsError on I/O failure.
 */
package rs.lib.mp.fb

import resource.ResourceLocator
import rs.core.RsError
import rs.core.task.Task
import java.io.DataInputStream
import java.io.IOException

/**
 * Reads a binary structure through the locator; [structure] holds it after success.
 */
class MpFbStructureLoadTask(private val locator: ResourceLocator, private val type: String) : Task() {
    var structure: Any? = null
        private set

    override fun doStart() {
        // Only IOException becomes an error finish; the IllegalArgumentException for an unknown
        // type propagates out of start().
        try {
            // use closes the stream even when parsing throws.
            structure = DataInputStream(locator.open().buffered()).use {
                when (type) {
                    "FbTextureAtlas" -> MpFbTextureAtlas.read(it)
                    else -> throw IllegalArgumentException("Unknown structure type $type")
                }
            }
        } catch (e: IOException) {
            errorFinish(RsError("structureLoadError", "$type not loaded", "$locator: $e"))
            return
        }
        done()
    }
}
