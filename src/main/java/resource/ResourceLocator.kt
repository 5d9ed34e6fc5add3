/*
 * Lets loading tasks read from any source through a single open call.
 */
package resource

import java.io.InputStream

/**
 * Finds a resource and opens it for reading.
 */
interface ResourceLocator {
    fun open(): InputStream
}
