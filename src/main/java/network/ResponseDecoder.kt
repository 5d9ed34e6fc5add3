/*
 * Decodes bodies with one shared lenient Json instance and lets the body class build the domain
 * object.
 */
package network

import kotlinx.serialization.json.Json
import meta.ResponseMeta

/**
 * Turns a response body and its meta into the domain object of the body's class [J], e.g.
 * `ResponseDecoder.decode<PostInvoiceJson>(body, meta) as Invoice`. Unknown keys are skipped.
 */
internal object ResponseDecoder {
    val json = Json { ignoreUnknownKeys = true }

    /**
     * reified lets J's serializer be found at each call site; the caller casts the Any result.
     */
    inline fun <reified J : ResponseJson> decode(body: String, meta: ResponseMeta): Any =
        json.decodeFromString<J>(body).toDomain(meta)
}
