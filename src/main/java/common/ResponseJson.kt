package common

import meta.ResponseMeta

/**
 * A response body whose domain object has the type [T].
 */
interface ResponseJson<T : Any> : network.ResponseJson {
    override fun toDomain(meta: ResponseMeta): T
}
