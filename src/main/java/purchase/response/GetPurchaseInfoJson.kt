/*
 * Decodes a single-purchase info response, whose purchase sits under the "payload" key, and
 * converts it with the caller's metadata into a GetPurchaseInfoResult.
 */
package purchase.response

import common.ErrorJson
import common.ResponseJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import meta.ResponseMeta
import result.GetPurchaseInfoResult

@Serializable
@SerialName("com.sdkit.paylib.paylibpayment.impl.domain.network.response.purchases.GetPurchaseInfoJson")
internal data class GetPurchaseInfoJson(
    @SerialName("code") val code: Int? = null,
    @SerialName("message") val errorMessage: String? = null,
    @SerialName("description") val errorDescription: String? = null,
    @SerialName("errors") val errors: List<ErrorJson>? = null,
    @SerialName("payload") val purchase: PurchaseJson? = null
) : ResponseJson<GetPurchaseInfoResult> {

    override fun toDomain(meta: ResponseMeta) = GetPurchaseInfoResult(
        meta = meta,
        code = code ?: 0,
        message = errorMessage,
        description = errorDescription,
        errors = errors?.map { it.toDomain() },
        purchase = purchase?.toDomain()
    )
}
