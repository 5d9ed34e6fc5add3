/*
 * Decodes the ids of a created purchase, each optional, and maps them into CreatedPurchaseInfo; an
 * absent field becomes null.
 */
package purchase.response

import domain.CreatedPurchaseInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CreatedPurchaseInfoJson(
    @SerialName("purchase_id") val purchaseId: String? = null,
    @SerialName("invoice_id") val invoiceId: String? = null
) {
    fun toDomain() = CreatedPurchaseInfo(purchaseId, invoiceId)
}
