package purchase.response

import common.ErrorJson
import common.ResponseJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import meta.ResponseMeta
import result.DeletePurchaseResult

@Serializable
@SerialName("com.sdkit.paylib.paylibpayment.impl.domain.network.response.purchases.DeletePurchaseJson")
internal data class DeletePurchaseJson(
    @SerialName("code") val code: Int? = null,
    @SerialName("message") val errorMessage: String? = null,
    @SerialName("description") val errorDescription: String? = null,
    @SerialName("errors") val errors: List<ErrorJson>? = null
) : ResponseJson<DeletePurchaseResult> {
    /**
     * A missing code becomes 0, while an absent message, description or errors list stays null
     * rather than empty.
     */
    override fun toDomain(meta: ResponseMeta) = DeletePurchaseResult(
        meta = meta,
        code = code ?: 0,
        message = errorMessage,
        description = errorDescription,
        errors = errors?.map { it.toDomain() }
    )
}
