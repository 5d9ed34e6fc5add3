/*
 * Declares what the unlock screen needs from a store. The screen runs the product details task,
 * reads getProductDetails or getSkuDetails depending on isProductDetailsSupported, and buys by
 * position in that list.
 */
package mg

import android.app.Activity
import android.content.Intent
import hh.ProductGroup
import rs.core.RsError
import rs.core.event.EventSource
import rs.core.task.BackgroundTask

/**
 * A store the app sells its subscription through: purchases, offered products and purchase flows.
 */
interface BillingController {
    /** The store id, as BillingConfig gives it. */
    val id: String

    /** The products the app sells; set before the first product details task. */
    var productIds: ArrayList<String>

    /** The verified purchases held; replaced before each inventoryChanges. */
    fun getPurchases(): MutableList<Any>

    /** Offered products as SkuDetails2 (legacy SKU path). */
    fun getSkuDetails(): MutableList<Any>

    /** Offered products as ProductGroup (product details path). */
    fun getProductDetails(): MutableList<Any>

    /**
     * Source that announces a change of the held purchases.
     */
    fun getInventoryChanges(): EventSource

    fun isInventoryReady(): Boolean

    fun isPurchasePending(): Boolean

    /**
     * Chooses between the ProductGroup path and the legacy SKU path.
     */
    fun isProductDetailsSupported(): Boolean

    /** Calls back with the verified purchases, or with an error. */
    fun loadPurchases(force: Boolean, callback: ((List<Any>?, RsError?) -> Unit)?)

    /** A task that loads the details of productIds into getProductDetails() or getSkuDetails(). */
    fun createProductDetailsTask(requestKind: Boolean): BackgroundTask

    /**
     * selectedOfferIndex picks an offer within the group; UnlockActivity passes offer 0 and a null
     * oldSub.
     */
    fun launchSubscriptionPurchase(activity: Activity, productDetails: ProductGroup, selectedOfferIndex: Int, oldSub: String?)

    /**
     * skuDetailsId is a position in getSkuDetails(); UnlockActivity passes billingType "subs".
     */
    fun startSkuPurchase(activity: Activity, skuDetailsId: Int, skuId: String, oldSku: String?, billingType: String)

    fun getManageSubscriptionUrl(skuId: String): String

    /**
     * Reports availability through the callback rather than as a return value.
     */
    fun checkAvailability(callback: (Boolean) -> Unit)

    fun onNewIntent(intent: Intent)

    fun callbackPurchaseFlow(intent: Intent?)
}
