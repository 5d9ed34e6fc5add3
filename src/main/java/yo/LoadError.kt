package yo

import rs.core.RsError

/**
 * A load that failed, with the error behind it.
 */
class LoadError(val error: RsError) : Exception(error.toString())
