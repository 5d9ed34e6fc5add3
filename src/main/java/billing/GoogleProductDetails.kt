/*
 * Wraps a Play Billing ProductDetails: code working with ProductGroup gets its product id, and
 * Play-specific code can take back the wrapped object.
 */
package billing

import com.android.billingclient.api.ProductDetails
import hh.ProductGroup

/**
 * A Play product (ProductDetails API) as a ProductGroup.
 */
class GoogleProductDetails(private val productDetails: ProductDetails) : ProductGroup {
    fun getProductDetails(): ProductDetails = productDetails

    override fun getProductId(): String = productDetails.productId
}
