/*
 * Decodes the user-action part of an invoice response from its two optional snake_case keys and
 * maps it field for field onto UserActionsInfo.
 */
package invoice.response

import domain.UserActionsInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the user must do to finish the payment: enter an SMS code of the given length, or follow
 * a redirect.
 */
@Serializable
internal data class UserActions(
    @SerialName("sms_code_length") val smsCodeLength: Int? = null,
    @SerialName("redirect_url") val redirectUrl: String? = null
) {
    fun toDomain() = UserActionsInfo(smsCodeLength, redirectUrl)
}
