/*
 * Domain results of purchase calls. Both responses carry a code and error fields; only creation
 * carries the new purchase and invoice ids. Creation's error list may be null, but confirmation's
 * never is.
 */
package domain

import meta.ResponseMeta

data class PaymentError(val code: Int?, val message: String?, val description: String?)

data class Purchase(val purchaseId: String?, val productId: String?, val purchaseState: String?)

data class CreatedPurchaseInfo(val purchaseId: String?, val invoiceId: String?)

data class ConfirmPurchaseResponse(
    val meta: ResponseMeta,
    val code: Int,
    val errorMessage: String?,
    val errorDescription: String?,
    val errors: List<PaymentError>
)

data class CreatePurchaseResponse(
    val meta: ResponseMeta,
    val code: Int,
    val errorMessage: String?,
    val errorDescription: String?,
    val errors: List<PaymentError>?,
    val createdPurchaseInfo: CreatedPurchaseInfo?
)
