/*
 * Wraps a legacy Play Billing SkuDetails so that SkuDetails2 callers get its sku, while
 * Play-specific code can take back the wrapped object.
 */
package billing

import com.android.billingclient.api.SkuDetails
import hh.SkuDetails2

/**
 * A Play product (legacy SKU API) as SkuDetails2.
 */
class GoogleSkuDetails(private val skuDetails: SkuDetails) : SkuDetails2 {
    fun getSkuDetails(): SkuDetails = skuDetails

    override fun getSku(): String = skuDetails.sku
}
