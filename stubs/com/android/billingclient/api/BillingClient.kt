// Stands in for the Play Billing library's client (not served here): an unpaid in-memory store.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Holds the connection, the supported features, a product catalog (the app's two subscriptions)
 * and the purchases, and answers from them on the main thread as the library does. It holds no
 * purchase unless a test adds one, and a launched flow ends with USER_CANCELED. Tests reach it
 * through [instance].
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())
    var isReady = false
        private set

    // Test-facing state.
    var setupResponseCode = BillingResponseCode.OK
    var queryResponseCode = BillingResponseCode.OK
    val supportedFeatures = mutableSetOf(FeatureType.SUBSCRIPTIONS, FeatureType.PRODUCT_DETAILS)
    /** The store's catalog: this app's two subscriptions, each with one offer. */
    val productDetails = subscriptions.mapTo(ArrayList()) { id ->
        val offer = ProductDetails.SubscriptionOfferDetails("$id-offer", ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("USD"))))
        ProductDetails(id, ProductType.SUBS, listOf(offer))
    }
    val skuDetails = subscriptions.mapTo(ArrayList()) { SkuDetails(it, SkuType.SUBS) }
    private val purchases = HashMap<String, MutableList<Purchase>>()
    var connectionCount = 0
        private set

    fun addPurchase(type: String, purchase: Purchase) {
        purchases.getOrPut(type) { ArrayList() }.add(purchase)
    }

    /**
     * This stub never calls onBillingServiceDisconnected. Play Billing calls it when its
     * connection to the billing service drops.
     */
    fun startConnection(l: BillingClientStateListener) {
        connectionCount++
        main.post {
            isReady = setupResponseCode == BillingResponseCode.OK
            l.onBillingSetupFinished(result(setupResponseCode))
        }
    }

    fun isFeatureSupported(feature: String): BillingResult = result(
        when {
            !isReady -> BillingResponseCode.SERVICE_DISCONNECTED
            feature in supportedFeatures -> BillingResponseCode.OK
            else -> BillingResponseCode.FEATURE_NOT_SUPPORTED
        }
    )

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, l: (BillingResult, List<ProductDetails>) -> Unit) {
        val code = queryCode()
        val found = productDetails.filter { d -> params.products.any { it.id == d.productId && it.type == d.productType } }
        main.post { l(result(code), if (code == BillingResponseCode.OK) found else emptyList()) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, l: (BillingResult, List<SkuDetails>?) -> Unit) {
        val code = queryCode()
        val found = skuDetails.filter { it.sku in params.skus && it.type == params.skuType }
        main.post { l(result(code), if (code == BillingResponseCode.OK) found else null) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, l: PurchasesResponseListener) = queryPurchasesAsync(params.type, l)

    fun queryPurchasesAsync(skuType: String, l: PurchasesResponseListener) {
        val code = queryCode()
        val found = if (code == BillingResponseCode.OK) purchases[skuType].orEmpty().toList() else emptyList()
        main.post { l.onQueryPurchasesResponse(result(code), found) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, l: (BillingResult) -> Unit) {
        val purchase = held().find { it.purchaseToken == params.token }
        val code = when {
            !isReady -> BillingResponseCode.SERVICE_DISCONNECTED
            purchase == null -> BillingResponseCode.ITEM_NOT_OWNED
            else -> BillingResponseCode.OK.also { purchase.isAcknowledged = true }
        }
        main.post { l(result(code)) }
    }

    /**
     * Checks the item against the catalog and the purchases; a started flow is cancelled by the user.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The activity argument is ignored and no purchase screen appears, whereas Play Billing
        // opens its purchase UI from that activity.
        val item = params.details?.productDetails
        val productId = item?.productId ?: params.sku?.sku
        val update = params.update
        val code = when {
            !isReady -> BillingResponseCode.SERVICE_DISCONNECTED
            item?.subscriptionOfferDetails?.any { it.offerToken == params.details?.offerToken } == false ->
                BillingResponseCode.DEVELOPER_ERROR
            productDetails.none { it.productId == productId } && skuDetails.none { it.sku == productId } ->
                BillingResponseCode.ITEM_UNAVAILABLE
            update != null -> if (held().any { it.purchaseToken == update.oldToken }) BillingResponseCode.OK
                else BillingResponseCode.ITEM_NOT_OWNED
            held().any { productId in it.products } -> BillingResponseCode.ITEM_ALREADY_OWNED
            else -> BillingResponseCode.OK
        }
        if (code == BillingResponseCode.OK) {
            main.post { listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null) }
        }
        return result(code)
    }

    private fun held() = purchases.values.flatten()

    private fun queryCode() = if (isReady) queryResponseCode else BillingResponseCode.SERVICE_DISCONNECTED

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    class Builder internal constructor() {
        private var pendingEnabled = false
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = apply { pendingEnabled = true }

        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }

        fun build(): BillingClient {
            require(pendingEnabled) { "Pending purchases must be enabled" }
            return BillingClient(requireNotNull(listener) { "No PurchasesUpdatedListener" }).also { instance = it }
        }
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
        const val PRODUCT_DETAILS = "fff"
    }

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    companion object {
        private val subscriptions = listOf("unlimited_monthly", "unlimited_yearly")

        /** The client built last: the app's one client, for tests. */
        lateinit var instance: BillingClient
            private set

        /**
         * The context is ignored here, while Play Billing's builder keeps it to bind to the
         * billing service.
         */
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var code = BillingClient.BillingResponseCode.OK

        fun setResponseCode(code: Int) = apply { this.code = code }

        /**
         * The debug message is always empty, and this builder has no setDebugMessage, unlike Play
         * Billing's BillingResult.Builder.
         */
        fun build() = BillingResult(code, "")
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, list: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: List<Purchase>)
}
