/*
 * Maps the two optional JSON fields of an invoice error, action and user_message, directly into
 * InvoiceError; an absent field becomes null.
 */
package network

import domain.InvoiceError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An invoice error: what the user is asked to do next, and the message shown to them.
 */
@Serializable
internal data class ActionParams(
    @SerialName("action") val action: String? = null,
    @SerialName("user_message") val userMessage: String? = null
) {
    fun toDomain() = InvoiceError(action, userMessage)
}
