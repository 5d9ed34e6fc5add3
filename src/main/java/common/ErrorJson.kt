/*
 * Decodes an error object whose three fields may each be absent, and maps it field for field onto
 * PaymentError.
 */
package common

import domain.PaymentError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorJson(
    @SerialName("code") val code: Int? = null,
    @SerialName("message") val message: String? = null,
    @SerialName("description") val description: String? = null
) {
    fun toDomain() = PaymentError(code, message, description)
}
