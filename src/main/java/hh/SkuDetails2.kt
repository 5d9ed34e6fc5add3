/*
 * Gives the SKU that BillingService.indexOfSku matches on.
 */
package hh

/**
 * A product the store offers under the legacy SKU API.
 */
interface SkuDetails2 {
    fun getSku(): String
}
