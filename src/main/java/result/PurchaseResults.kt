/*
 * Results of the purchase calls. Each carries the response meta, a code, a message, a description
 * and payment errors, plus purchase data where the call returns it.
 */
package result

import domain.PaymentError
import domain.Purchase
import meta.ResponseMeta

/**
 * Deleting returns no purchase data.
 */
data class DeletePurchaseResult(
    val meta: ResponseMeta,
    val code: Int,
    val message: String?,
    val description: String?,
    val errors: List<PaymentError>?
)

data class GetPurchaseInfoResult(
    val meta: ResponseMeta,
    val code: Int,
    val message: String?,
    val description: String?,
    val errors: List<PaymentError>?,
    val purchase: Purchase?
)

data class GetPurchasesResult(
    val meta: ResponseMeta,
    val code: Int,
    val message: String?,
    val description: String?,
    val errors: List<PaymentError>?,
    val purchases: List<Purchase>?
)
