package purchase.response

import domain.ConfirmPurchaseResponse
import common.ErrorJson
import network.ResponseJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import meta.ResponseMeta

/**
 * Every property defaults to null, so a body missing any key still decodes. The class-level serial
 * name replaces the Kotlin class name in the serial descriptor.
 */
@Serializable
@SerialName("com.sdkit.paylib.paylibpayment.impl.domain.network.response.purchases.ConfirmPurchaseJson")
internal data class ConfirmPurchaseJson(
    @SerialName("code")
    val code: Int? = null,
    @SerialName("message")
    val errorMessage: String? = null,
    @SerialName("description")
    val errorDescription: String? = null,
    @SerialName("errors")
    val errors: List<ErrorJson>? = null,
) : ResponseJson {

    // A missing code maps to 0 and missing errors to an empty list.
    override fun toDomain(meta: ResponseMeta): ConfirmPurchaseResponse =
        ConfirmPurchaseResponse(
            meta = meta,
            code = code ?: 0,
            errorMessage = errorMessage,
            errorDescription = errorDescription,
            errors = errors?.map { error -> error.toDomain() }.orEmpty(),
        )
}
