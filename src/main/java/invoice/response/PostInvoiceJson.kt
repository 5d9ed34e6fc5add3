/*
 * Holds the decoded body of an invoice-posting response and turns it into a domain Invoice,
 * attaching the meta the caller passes in.
 */
package invoice.response

import domain.Invoice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import meta.ResponseMeta
import network.ActionParams
import network.ResponseJson

@Serializable
internal data class PostInvoiceJson(
    @SerialName("error")
    val error: ActionParams? = null,
    @SerialName("action_params")
    val userActions: UserActions? = null,
    @SerialName("deeplink")
    val sbolPayDeepLink: String? = null,
    @SerialName("form_url")
    val formUrl: String? = null,
) : ResponseJson {

    /**
     * Keys missing from the JSON decode to null, so error and userActions map to null; the two
     * strings pass through unchanged.
     */
    override fun toDomain(meta: ResponseMeta) = Invoice(
        meta = meta,
        error = error?.toDomain(),
        userActions = userActions?.toDomain(),
        sbolPayDeepLink = sbolPayDeepLink,
        formUrl = formUrl
    )
}
