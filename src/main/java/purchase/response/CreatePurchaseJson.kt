package purchase.response

import domain.CreatePurchaseResponse
import common.ErrorJson
import network.ResponseJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import meta.ResponseMeta

/**
 * All five properties default to null, so absent keys decode without failing. For example, a body
 * holding only a code of 0 yields a null message, description, errors and payload.
 */
@Serializable
@SerialName("com.sdkit.paylib.paylibpayment.impl.domain.network.response.purchases.CreatePurchaseJson")
internal data class CreatePurchaseJson(
    @SerialName("code")
    val code: Int? = null,
    @SerialName("message")
    val errorMessage: String? = null,
    @SerialName("description")
    val errorDescription: String? = null,
    @SerialName("errors")
    val errors: List<ErrorJson>? = null,
    @SerialName("payload")
    val createdPurchaseInfo: CreatedPurchaseInfoJson? = null,
) : ResponseJson {

    // A missing code maps to 0; missing errors stay null.
    override fun toDomain(meta: ResponseMeta): CreatePurchaseResponse =
        CreatePurchaseResponse(
            meta = meta,
            code = code ?: 0,
            errorMessage = errorMessage,
            errorDescription = errorDescription,
            errors = errors?.map { error -> error.toDomain() },
            createdPurchaseInfo = createdPurchaseInfo?.toDomain(),
        )
}
