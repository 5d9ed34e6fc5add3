/*
 * Holds the decoded body of an SMS request response and maps it to a domain RequestSms, attaching
 * the caller's meta.
 */
package invoice.response

import domain.RequestSms
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import meta.ResponseMeta
import network.ActionParams
import network.ResponseJson

@Serializable
internal data class RequestSmsJson(
    @SerialName("error")
    val error: ActionParams? = null,
    @SerialName("action_params")
    val userActions: UserActions? = null
) : ResponseJson {

    /**
     * Keys missing from the JSON decode to null and stay null after mapping.
     */
    override fun toDomain(meta: ResponseMeta) = RequestSms(
        meta = meta,
        error = error?.toDomain(),
        userActions = userActions?.toDomain()
    )
}
