// Stands in for the Play Billing library's purchases, product details and request parameters.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * A purchase read from its signed JSON, as Play sends it.
 */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    /**
     * Only the single productId field is read, so a purchase without it throws JSONException. Play
     * Billing's Purchase also reads a productIds array.
     */
    val products: List<String> = listOf(json.getString("productId"))
    val skus get() = products
    val orderId: String? = json.optString("orderId").ifEmpty { null }
    val purchaseState = if (json.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
    val purchaseToken: String = json.optString("purchaseToken")
    var isAcknowledged = json.optBoolean("acknowledged")
        internal set

    override fun toString() = "Purchase. Json: $originalJson"

    /**
     * Play Billing's UNSPECIFIED_STATE (0) is missing here, so purchaseState is only ever
     * PURCHASED or PENDING.
     */
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(
    val productId: String,
    val productType: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(val priceCurrencyCode: String)
}

class SkuDetails(val sku: String, val type: String)

// Each request's parameters are built by calling their setters on the object newBuilder() gives.

class QueryProductDetailsParams private constructor() {
    internal var products: List<Product> = emptyList()

    fun setProductList(list: List<Product>) = apply { products = list }

    fun build() = this

    class Product private constructor() {
        internal var id = ""
        internal var type = ""

        fun setProductId(id: String) = apply { this.id = id }

        fun setProductType(type: String) = apply { this.type = type }

        fun build() = this

        companion object {
            fun newBuilder() = Product()
        }
    }

    companion object {
        fun newBuilder() = QueryProductDetailsParams()
    }
}

class SkuDetailsParams private constructor() {
    internal var skus: List<String> = emptyList()
    internal var skuType = ""

    fun setSkusList(list: List<String>) = apply { skus = list }

    fun setType(type: String) = apply { skuType = type }

    fun build() = this

    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class QueryPurchasesParams private constructor() {
    internal var type = ""

    fun setProductType(type: String) = apply { this.type = type }

    fun build() = this

    companion object {
        fun newBuilder() = QueryPurchasesParams()
    }
}

class AcknowledgePurchaseParams private constructor() {
    internal var token = ""

    fun setPurchaseToken(token: String) = apply { this.token = token }

    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}

class BillingFlowParams private constructor() {
    internal var sku: SkuDetails? = null
    internal var details: ProductDetailsParams? = null
    internal var update: SubscriptionUpdateParams? = null

    fun setSkuDetails(sku: SkuDetails) = apply { this.sku = sku }

    /** Play sells one product per flow: the first entry is the one bought. */
    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { details = list.first() }

    fun setSubscriptionUpdateParams(update: SubscriptionUpdateParams) = apply { this.update = update }

    fun build() = this

    class ProductDetailsParams private constructor() {
        internal var productDetails: ProductDetails? = null
        internal var offerToken: String? = null

        fun setProductDetails(details: ProductDetails) = apply { productDetails = details }

        fun setOfferToken(token: String) = apply { offerToken = token }

        fun build() = this

        companion object {
            fun newBuilder() = ProductDetailsParams()
        }
    }

    /** The subscription being replaced (its purchase token) and how it is charged. */
    class SubscriptionUpdateParams private constructor() {
        internal var oldToken: String? = null
        internal var mode = 0

        fun setOldSkuPurchaseToken(token: String) = apply { oldToken = token }

        fun setOldPurchaseToken(token: String) = apply { oldToken = token }

        fun setReplaceSkusProrationMode(mode: Int) = apply { this.mode = mode }

        fun setSubscriptionReplacementMode(mode: Int) = apply { this.mode = mode }

        fun build() = this

        object ReplacementMode {
            const val CHARGE_PRORATED_PRICE = 2
        }

        companion object {
            fun newBuilder() = SubscriptionUpdateParams()
        }
    }

    object ProrationMode {
        const val IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2
    }

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}
