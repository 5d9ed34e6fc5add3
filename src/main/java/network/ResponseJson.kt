/*
 * Contract that ResponseDecoder uses to turn a decoded body into its domain object.
 */
package network

import meta.ResponseMeta

/**
 * A decoded response body that converts itself, with its meta, into a domain object.
 */
interface ResponseJson {
    fun toDomain(meta: ResponseMeta): Any
}
