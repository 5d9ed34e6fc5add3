/*
 * Plain domain results of invoice and SMS requests, each carrying its response meta; every other
 * field is nullable.
 */
package domain

import meta.ResponseMeta

data class InvoiceError(val action: String?, val userMessage: String?)

data class UserActionsInfo(val smsCodeLength: Int?, val redirectUrl: String?)

data class Invoice(
    val meta: ResponseMeta,
    val error: InvoiceError?,
    val userActions: UserActionsInfo?,
    val sbolPayDeepLink: String?,
    val formUrl: String?
)

data class RequestSms(val meta: ResponseMeta, val error: InvoiceError?, val userActions: UserActionsInfo?)
