/*
 * Decodes a purchase's id, product and state, all optional strings, and copies them into the
 * domain Purchase in that order.
 */
package purchase.response

import domain.Purchase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PurchaseJson(
    @SerialName("purchase_id") val purchaseId: String? = null,
    @SerialName("product_id") val productId: String? = null,
    @SerialName("purchase_state") val purchaseState: String? = null
) {
    fun toDomain() = Purchase(purchaseId, productId, purchaseState)
}
