package meta

/**
 * What the HTTP layer knows of a response: its status code and the server's trace id.
 */
data class ResponseMeta(val httpCode: Int, val traceId: String? = null)
