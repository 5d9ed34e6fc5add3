/*
 * Feeds JSON bodies through ResponseDecoder.decode, typed by the wire class, and compares the
 * domain object each one decodes to. Purchase bodies share a head of code, message, description
 * and errors, with a payload that is an object, a list or absent. Invoice bodies carry an error,
 * action parameters and links. The last test pins the defaults that a body with no keys decodes
 * to.
 */
package purchase.response

import domain.ConfirmPurchaseResponse
import domain.CreatePurchaseResponse
import domain.CreatedPurchaseInfo
import domain.Invoice
import domain.InvoiceError
import domain.PaymentError
import domain.Purchase
import domain.RequestSms
import domain.UserActionsInfo
import invoice.response.PostInvoiceJson
import invoice.response.RequestSmsJson
import meta.ResponseMeta
import network.ResponseDecoder.decode
import org.junit.Assert.assertEquals
import org.junit.Test
import result.DeletePurchaseResult
import result.GetPurchaseInfoResult
import result.GetPurchasesResult

class PaymentResponsesTest {
    /**
     * Passed into every decode and expected back unchanged in each result.
     */
    private val meta = ResponseMeta(200, "trace-1")
    /**
     * Spliced into each purchase body; the raw string's first quote opens the code key.
     */
    private val head = """"code":5,"message":"m","description":"d","errors":[{"code":7,"message":"e","description":"x"}]"""
    private val errors = listOf(PaymentError(7, "e", "x"))
    private val purchaseBody = """{"purchase_id":"p1","product_id":"sku","purchase_state":"paid"}"""
    private val purchase = Purchase("p1", "sku", "paid")

    @Test
    fun purchaseBodiesCarryErrorsAndPayloads() {
        assertEquals(ConfirmPurchaseResponse(meta, 5, "m", "d", errors), decode<ConfirmPurchaseJson>("{$head}", meta))
        assertEquals(
            CreatePurchaseResponse(meta, 5, "m", "d", errors, CreatedPurchaseInfo("p1", "i1")),
            decode<CreatePurchaseJson>("""{$head,"payload":{"purchase_id":"p1","invoice_id":"i1"}}""", meta)
        )
        assertEquals(DeletePurchaseResult(meta, 5, "m", "d", errors), decode<DeletePurchaseJson>("{$head}", meta))
        assertEquals(
            GetPurchaseInfoResult(meta, 5, "m", "d", errors, purchase),
            decode<GetPurchaseInfoJson>("""{$head,"payload":$purchaseBody}""", meta)
        )
        // A list payload decodes element by element, keeping the order.
        assertEquals(
            GetPurchasesResult(meta, 5, "m", "d", errors, listOf(purchase, purchase)),
            decode<GetPurchasesJson>("""{$head,"payload":[$purchaseBody,$purchaseBody]}""", meta)
        )
    }

    @Test
    fun invoiceBodiesCarryErrorActionsAndLinks() {
        val body = """{"error":{"action":"retry","user_message":"Try again"},
            "action_params":{"sms_code_length":6,"redirect_url":"https://r"},
            "deeplink":"bank://pay","form_url":"https://f","unknown":1}"""
        val error = InvoiceError("retry", "Try again")
        val actions = UserActionsInfo(6, "https://r")
        assertEquals(Invoice(meta, error, actions, "bank://pay", "https://f"), decode<PostInvoiceJson>(body, meta))
        // The same body decodes to an sms request that keeps only the error and the action
        // parameters.
        assertEquals(RequestSms(meta, error, actions), decode<RequestSmsJson>(body, meta))
    }

    @Test
    fun bodyMissingEveryKeyGivesCodeZeroAndNulls() {
        // A missing code gives 0; confirm maps missing errors to an empty list, while the other
        // purchase results keep null.
        assertEquals(ConfirmPurchaseResponse(meta, 0, null, null, emptyList()), decode<ConfirmPurchaseJson>("{}", meta))
        assertEquals(CreatePurchaseResponse(meta, 0, null, null, null, null), decode<CreatePurchaseJson>("{}", meta))
        assertEquals(DeletePurchaseResult(meta, 0, null, null, null), decode<DeletePurchaseJson>("{}", meta))
        assertEquals(GetPurchaseInfoResult(meta, 0, null, null, null, null), decode<GetPurchaseInfoJson>("{}", meta))
        assertEquals(GetPurchasesResult(meta, 0, null, null, null, null), decode<GetPurchasesJson>("{}", meta))
        assertEquals(Invoice(meta, null, null, null, null), decode<PostInvoiceJson>("{}", meta))
        assertEquals(RequestSms(meta, null, null), decode<RequestSmsJson>("{}", meta))
    }
}
