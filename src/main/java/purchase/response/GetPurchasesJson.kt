package purchase.response

import common.ErrorJson
import common.ResponseJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import meta.ResponseMeta
import result.GetPurchasesResult

@Serializable
@SerialName("com.sdkit.paylib.paylibpayment.impl.domain.network.response.purchases.GetPurchasesJson")
internal data class GetPurchasesJson(
    @SerialName("code") val code: Int? = null,
    @SerialName("message") val errorMessage: String? = null,
    @SerialName("description") val errorDescription: String? = null,
    @SerialName("errors") val errors: List<ErrorJson>? = null,
    @SerialName("payload") val purchases: List<PurchaseJson>? = null
) : ResponseJson<GetPurchasesResult> {

    /**
     * List elements are mapped in order; a missing payload gives null purchases, which is distinct
     * from an empty list, and a missing code becomes 0.
     */
    override fun toDomain(meta: ResponseMeta) = GetPurchasesResult(
        meta = meta,
        code = code ?: 0,
        message = errorMessage,
        description = errorDescription,
        errors = errors?.map { it.toDomain() },
        purchases = purchases?.map { it.toDomain() }
    )
}
