/*
 * Connects to the Play Billing client, loads the products on offer and the purchases the user
 * owns, verifies them, and keeps them in lists that callers read through the BillingController
 * methods. Every step that needs a live connection goes through startSetup. It queues
 * SetupCallback objects until the connection listener reports a result and then runs them all, or
 * it answers at once with OK when the client is already ready. Product lookups run as
 * BillingQueryTask, which uses either the ProductDetails API or the older SkuDetails API depending
 * on feature support. Query results are posted to the thread controller before they are stored,
 * and storePurchases marks the inventory ready and fires inventoryChanges so listeners reread the
 * lists.
 */
package billing

import android.app.Activity
import android.content.Intent
import android.util.Log
import logging.AppLogger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import hh.BillingConfig
import hh.BillingService
import hh.ProductGroup
import hh.Purchase2
import hh.SkuDetails2
import java.io.IOException
import appcontext.AppContext
import mg.BillingController
import rs.core.RsError
import rs.core.event.EventSource
import rs.core.task.BackgroundTask
import platform.AppThreads
import tf.ContextHolder
import i18n.ResourceStrings
import yo.lib.mp.model.YoModel

/**
 * Registers itself as the client's PurchasesUpdatedListener in init, so purchases completed in a
 * billing flow arrive in onPurchasesUpdated.
 */
class GoogleBillingManager : PurchasesUpdatedListener, BillingController {
    /**
     * Set once in init from AppThreads.getTimeMs(). It is read only to log how long purchase
     * queries took, counted from the creation of the manager.
     */
    var startTime: Long = 0
        private set
    /**
     * Dispatched by storePurchases each time the purchases list is replaced.
     */
    private val inventoryChanges = EventSource()
    /**
     * Starts false and is set true by storePurchases on the first stored result, even a null one.
     * Nothing in this class sets it back to false.
     */
    private var inventoryReady = false
    /**
     * Read from BillingConfig on every access. It is the same store id that verifyAndMapPurchases
     * puts on each Purchase2.
     */
    override val id: String
        get() = BillingConfig.getStoreId()
    /**
     * Built once in init. Every query, acknowledgement and billing flow goes through this one
     * client.
     */
    private val billingClient: BillingClient
    /**
     * Callbacks waiting for a connection attempt to end. onBillingSetupFinished runs them in
     * insertion order and then swaps in a new empty list.
     */
    private var pendingSetupCallbacks = ArrayList<SetupCallback>()
    /**
     * True between startConnection and onBillingSetupFinished. While it is set, more startSetup
     * calls only queue their callback and do not open a second connection.
     */
    private var connecting = false
    private var purchasePending = false
    private var lastResponseCode = -1

    /**
     * Holds Purchase2 objects from verifyAndMapPurchases. getPurchases hands out this same list
     * object, so storePurchases clears and refills it in place rather than replacing it.
     */
    private val purchases: MutableList<Any> = ArrayList()

    // products offered (as SkuDetails)
    private val skuDetails: MutableList<Any> = ArrayList()
    /**
     * Holds GoogleProductDetails wrappers. storeProductDetails replaces an entry with a matching
     * product id instead of adding a second one.
     */
    private val productDetails: MutableList<Any> = ArrayList()
    /**
     * Must be assigned before createProductDetailsTask is called, because reading a lateinit
     * property earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var productIds: ArrayList<String>

    /**
     * Shared by every startSetup call that opens a connection.
     */
    private val connectionListener = object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            // No reconnect here; the next startSetup() call connects again.
        }

        // Passes the real result, OK or not, to every queued callback, so each caller decides what
        // a failed connection means for it.
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            // Cleared before the callbacks run, so a startSetup call made after this result opens
            // a fresh connection instead of only queueing.
            connecting = false
            rs.core.log("Play billing connection finished. Response code: " + responseCode + ", debugMessage: " + debugMessage)
            lastResponseCode = responseCode
            // The loop walks the list as it stands now. The list is then replaced by a new one
            // rather than cleared, so the queue starts empty for the next connection.
            for (i in pendingSetupCallbacks.indices) {
                val setupCallback = pendingSetupCallbacks[i]
                setupCallback.onSetupFinished(billingResult)
            }
            pendingSetupCallbacks = ArrayList()
        }
    }

    /**
     * Runs the wrapped action only when setup returned OK. On any other code the action is dropped
     * without notice, so callers of runWhenReady get no error from a failed connection.
     */
    private class RunnableSetupCallback(private val runnable: Runnable) : SetupCallback {
        override fun onSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingResponseCode.OK) {
                runnable.run()
            }
        }
    }

    /**
     * Task that loads product or SKU details for the given product ids.
     */
    private class BillingQueryTask(
        private var manager: GoogleBillingManager,
        private val itemType: String,
        private val productsList: List<String>
    ) : BackgroundTask() {
        /**
         * Invoked once setup ends. A cancelled task ignores the result, and a failed setup ends
         * the task with an error from createError. An OK result starts the ProductDetails query
         * when that feature is supported and the SKU query otherwise.
         */
        private val setupCallback: SetupCallback = object : SetupCallback {
            override fun onSetupFinished(billingResult: BillingResult) {
                if (isCancelled) {
                    return
                }
                if (billingResult.responseCode != BillingResponseCode.OK) {
                    // The isFinished guard keeps errorFinish from being called on a task that has
                    // already ended.
                    if (!isFinished) {
                        errorFinish(createError(billingResult))
                    }
                    return
                }
                // Reached only after an OK setup result. isProductDetailsSupported throws
                // IllegalStateException if the client still reports SERVICE_DISCONNECTED.
                if (manager.isProductDetailsSupported()) {
                    startProductQuery(this@BillingQueryTask)
                } else {
                    startSkuQuery(this@BillingQueryTask)
                }
            }
        }

        /**
         * Does not query directly. It goes through startSetup so the query waits for a connection,
         * and a client that is already ready answers at once with OK.
         */
        override fun doStart() {
            startSetupWith(manager, setupCallback)
        }

        /**
         * Builds one QueryProductDetailsParams.Product per id, all with the task's itemType, and
         * sends them in a single request. For ids [a, b] and SUBS, the request holds two SUBS
         * entries. The answer arrives in the client's callback and is handed to
         * onProductDetailsResult.
         */
        private fun queryProductDetails() {
            val productList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
            for (productId in productsList) {
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(itemType)
                    .build()
                productList.add(product)
            }
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()
            getBillingClient(manager).queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                onProductDetailsResult(
                    this@BillingQueryTask,
                    billingResult,
                    productDetailsList
                )
            }
        }

        /**
         * Used when the ProductDetails feature is missing. check() throws IllegalStateException
         * for any itemType other than SUBS, and the request then asks for SUBS details of the
         * whole id list.
         */
        private fun querySkuDetails() {
            val skuDetailsParamsBuilder =
                SkuDetailsParams.newBuilder()
            check(itemType == BillingClient.SkuType.SUBS)
            skuDetailsParamsBuilder.setSkusList(productsList).setType(BillingClient.SkuType.SUBS)
            getBillingClient(manager).querySkuDetailsAsync(skuDetailsParamsBuilder.build()) { billingResult, skuDetailsList ->
                onSkuDetailsResult(
                    this@BillingQueryTask,
                    billingResult,
                    skuDetailsList
                )
            }
        }

        /**
         * Static helpers that let client callbacks reach the task's private query methods and the
         * manager's private store methods.
         */
        companion object {
            private fun startProductQuery(task: BillingQueryTask) {
                task.queryProductDetails()
            }

            private fun startSkuQuery(task: BillingQueryTask) {
                task.querySkuDetails()
            }

            /**
             * Does no work in the client's callback itself. It posts the handling to the thread
             * controller, so storing the details and finishing the task run on that controller's
             * thread.
             */
            private fun onProductDetailsResult(
                task: BillingQueryTask,
                billingResult: BillingResult,
                productDetailsList: List<ProductDetails>?
            ) {
                AppThreads.getThreadController().post {
                    handleProductDetails(
                        billingResult,
                        task,
                        productDetailsList
                    )
                }
            }

            /**
             * Cancellation is checked first because the task may be cancelled while the query is
             * in flight, and a cancelled task stores nothing. A non-OK code ends the task with a
             * generic translated error whose details read, for example, responseCode=3. An OK code
             * stores the list and calls done() unless the task has already finished.
             */
            private fun handleProductDetails(
                billingResult: BillingResult,
                task: BillingQueryTask,
                productDetailsList: List<ProductDetails>?
            ) {
                val responseCode = billingResult.responseCode
                if (task.isCancelled) {
                    return
                }
                if (responseCode != BillingResponseCode.OK) {
                    val error = RsError("error", ResourceStrings.translate("error"))
                    error.setDetails(
                        "responseCode=$responseCode"
                    )
                    task.errorFinish(error)
                    return
                }
                // A null list stores nothing but still finishes the task as done.
                applyProductDetails(task.manager, productDetailsList)
                if (!task.isFinished) {
                    task.done()
                }
            }

            /**
             * Same hand-off to the thread controller as onProductDetailsResult, for the SKU path.
             */
            private fun onSkuDetailsResult(
                task: BillingQueryTask,
                billingResult: BillingResult,
                skuDetailsList: List<SkuDetails>?
            ) {
                AppThreads.getThreadController().post {
                    handleSkuDetails(
                        billingResult,
                        task,
                        skuDetailsList
                    )
                }
            }

            /**
             * Follows handleProductDetails step by step, except that done() is called without
             * first checking isFinished.
             */
            private fun handleSkuDetails(
                billingResult: BillingResult,
                task: BillingQueryTask,
                skuDetailsList: List<SkuDetails>?
            ) {
                val responseCode = billingResult.responseCode
                if (task.isCancelled) {
                    return
                }
                if (responseCode != BillingResponseCode.OK) {
                    val error = RsError("error", ResourceStrings.translate("error"))
                    error.setDetails(
                        "responseCode=$responseCode"
                    )
                    task.errorFinish(error)
                    return
                }
                applySkuDetails(task.manager, skuDetailsList)
                task.done()
            }
        }

    }

    /**
     * Asks the client about the SUBSCRIPTIONS feature. Any non-OK code, a disconnected client
     * included, logs a warning and returns false.
     */
    fun areSubscriptionsSupported(): Boolean {
        val billingResult =
            billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        val responseCode = billingResult.responseCode
        if (responseCode != BillingResponseCode.OK) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: $responseCode")
        }
        return responseCode == BillingResponseCode.OK
    }

    /**
     * Handler to billing updates
     */
    override fun onPurchasesUpdated(result: BillingResult, list: List<Purchase>?) {
        // Any non-OK result leaves the stored purchases untouched. A user cancellation is logged
        // at info level and every other code as a warning.
        if (result.responseCode != BillingResponseCode.OK) {
            if (result.responseCode == BillingResponseCode.USER_CANCELED) {
                Log.i(
                    LOG_TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping"
                )
            } else {
                Log.w(
                    LOG_TAG,
                    "onPurchasesUpdated() got unknown resultCode: " + result.responseCode
                )
            }
            return
        }
        // On OK, the whole stored list is replaced by the verified purchases this update carried,
        // and a null list empties it.
        storePurchases(verifyAndMapPurchases(list))
    }

    /**
     * Returns null for null input. Otherwise it returns a new list of Purchase2 built only from
     * purchases whose signature verifies and whose state is PURCHASED. For three inputs where one
     * has a bad signature and one is pending, the result holds one entry.
     */
    private fun verifyAndMapPurchases(nativePurchases: List<Purchase>?): List<Any>? {
        if (nativePurchases == null) {
            return null
        }

        val purchases: MutableList<Any> = ArrayList()
        for (nativePurchase in nativePurchases) {
            val originalJson = nativePurchase.originalJson
            val signature = nativePurchase.signature
            // A bad signature is logged with the first sku and the order id and reported as a
            // SecurityException. Processing then goes on with the next purchase instead of
            // stopping.
            if (!isSignatureValid(originalJson, signature)) {
                Log.i(LOG_TAG, "Got a nativePurchase: $nativePurchase; but signature is bad. Skipped.")
                val logger = AppLogger.Companion
                logger.putString("sku", nativePurchase.skus[0])
                logger.putString("orderId", nativePurchase.orderId)
                logger.logException(SecurityException("Signature is bad"))
                continue
            }
            Log.d(LOG_TAG, "Got a verified purchase: $nativePurchase")
            // Pending and other non-PURCHASED entries are neither acknowledged nor mapped.
            if (nativePurchase.purchaseState != PurchaseState.PURCHASED) {
                continue
            }
            // The acknowledgement is asynchronous and onAcknowledged ignores its outcome. The
            // Purchase2 below is added whether or not acknowledging succeeds.
            if (!nativePurchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(nativePurchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(
                    params
                ) { billingResult ->
                    onAcknowledged(
                        billingResult
                    )
                }
            }
            // Purchase2 keeps the raw JSON and the signature. The store id and only the first
            // product id are set on it, and first() throws NoSuchElementException when the
            // products list is empty.
            val purchase = Purchase2(nativePurchase.originalJson, nativePurchase.signature)
            purchase.setStoreId(BillingConfig.getStoreId())
            val productId = nativePurchase.products.first()
            purchase.setProductId(productId)
            purchases.add(purchase)
        }
        return purchases
    }

    //region BillingController
    override fun startSkuPurchase(
        activity: Activity,
        skuDetailsId: Int,
        skuId: String,
        oldSku: String?,
        billingType: String
    ) {
        // Waits for a connection before launching. launchPurchaseFlow needs skuId to be in
        // skuDetails already, loaded by an earlier BillingQueryTask on the SKU path, or it throws.
        runWhenReady(Runnable { launchPurchaseFlow(skuId, oldSku, activity) })
    }

    /**
     * Returns the live list, so callers see later changes made by storeProductDetails.
     */
    override fun getProductDetails(): MutableList<Any> {
        return productDetails
    }

    /**
     * Each call builds a new SUBS query task over the current productIds. Its results land in
     * productDetails or skuDetails depending on which API the client supports.
     */
    override fun createProductDetailsTask(requestKind: Boolean): BackgroundTask {
        return BillingQueryTask(this, BillingClient.SkuType.SUBS, productIds)
    }

    override fun onNewIntent(intent: Intent) {
    }

    /**
     * Always reports false, synchronously through the callback.
     */
    override fun checkAvailability(callback: (Boolean) -> Unit) {
        callback.invoke(false)
    }

    /**
     * Like getSkuDetails and the other getters here, this returns the manager's own mutable list,
     * not a copy.
     */
    override fun getPurchases(): MutableList<Any> {
        return purchases
    }

    override fun getSkuDetails(): MutableList<Any> {
        return skuDetails
    }

    override fun getInventoryChanges(): EventSource {
        return inventoryChanges
    }

    override fun isPurchasePending(): Boolean {
        return purchasePending
    }

    override fun isInventoryReady(): Boolean {
        return inventoryReady
    }

    /**
     * Only logs the intent and changes no purchase state.
     */
    override fun callbackPurchaseFlow(intent: Intent?) {
        rs.core.log("callbackPurchaseFlow(), data=$intent")
    }

    /**
     * Asks the client on every call instead of caching the answer. check() throws
     * IllegalStateException when the client reports SERVICE_DISCONNECTED. Any other non-OK code
     * just yields false, which sends callers down the SKU path.
     */
    override fun isProductDetailsSupported(): Boolean {
        val responseCode =
            billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).responseCode
        check(responseCode != BillingResponseCode.SERVICE_DISCONNECTED)
        return responseCode == BillingResponseCode.OK
    }

    /**
     * Connects first. A failed setup calls back with an empty list and an error, while a failed
     * purchase query later calls back with null and an error, so callers must handle both shapes.
     */
    override fun loadPurchases(force: Boolean, callback: ((List<Any>?, RsError?) -> Unit)?) {
        startSetup(object : SetupCallback {
            override fun onSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    queryPurchases(callback)
                } else {
                    callback?.invoke(emptyList(), createError(billingResult))
                }
            }
        })
    }

    /**
     * The cast throws ClassCastException for any ProductGroup that is not a GoogleProductDetails.
     * selectedOfferIndex picks one of subscriptionOfferDetails: checkNotNull throws
     * IllegalStateException when there is no offer list, and an index outside the list throws from
     * get().
     */
    override fun launchSubscriptionPurchase(
        activity: Activity,
        productDetails: ProductGroup,
        selectedOfferIndex: Int,
        oldSub: String?
    ) {
        val nativeProductDetails = (productDetails as GoogleProductDetails).getProductDetails()
        val selectedOfferDetails =
            nativeProductDetails.subscriptionOfferDetails?.get(selectedOfferIndex)
        val offerToken = selectedOfferDetails?.offerToken
        checkNotNull(offerToken)
        val productDetailsParamsList = listOf(
            ProductDetailsParams.newBuilder()
                .setProductDetails(nativeProductDetails)
                .setOfferToken(offerToken)
                .build()
        )
        val builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            productDetailsParamsList
        )
        // Passing the old purchase token makes the flow a subscription change charged at a
        // prorated price.
        if (oldSub != null) {
            builder.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldSub)
                    .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE)
                    .build()
            )
        }
        val billingFlowParams = builder.build()
        // The params are built now, on the caller's thread, but the flow starts only once the
        // client is connected.
        runWhenReady(Runnable { startBillingFlow(activity, billingFlowParams) })
    }

    /**
     * Appends the sku and this app's package name as query parameters to the fixed subscriptions
     * page address.
     */
    override fun getManageSubscriptionUrl(skuId: String): String {
        return ("https://play.google.com/store/account/subscriptions" + "?sku=" + skuId
                + "&package=" + ContextHolder.getContext().packageName)
    }

    //endregion
    private fun startSetup(callback: SetupCallback) {
        Log.d(LOG_TAG, "Starting setup.")
        // A ready client gets a locally built OK result, so the callback runs before startSetup
        // returns.
        if (billingClient.isReady) {
            val result =
                BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
            callback.onSetupFinished(result)
            return
        }
        // The callback is queued before the connecting check, so callers that arrive during a
        // connection attempt are all answered by the one onBillingSetupFinished.
        pendingSetupCallbacks.add(callback)
        if (connecting) {
            return
        }
        connecting = true
        billingClient.startConnection(connectionListener)
    }

    /**
     * Runs the action at once on the caller's thread when the client is ready. Otherwise the
     * action waits for setup inside a RunnableSetupCallback.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (billingClient.isReady) {
            runnable.run()
        } else {
            startSetup(RunnableSetupCallback(runnable))
        }
    }

    /**
     * Replaces the stored purchases and notifies listeners
     */
    private fun storePurchases(purchases: List<Any>?) {
        // The ready flag is set first and dispatch comes last, so listeners woken by
        // inventoryChanges see both the flag and the new contents.
        setInventoryReady(true)
        getPurchases().clear()
        if (purchases != null) {
            getPurchases().addAll(purchases)
        }
        getInventoryChanges().dispatch()
    }

    /**
     * Stores product details, replacing entries with the same product id, and updates the play currency
     */
    private fun storeProductDetails(productDetailsList: List<ProductDetails>?) {
        // Null input leaves both the list and the play currency unchanged.
        if (productDetailsList == null) {
            return
        }
        for (nativeProductDetails in productDetailsList) {
            val productDetails: ProductGroup = GoogleProductDetails(nativeProductDetails)
            val internalProductId = productDetails.getProductId()
            // Linear search by product id. found keeps the index so the entry can be replaced in
            // place.
            val found = getProductDetails().withIndex().find {
                (it.value as ProductGroup).getProductId() == internalProductId
            }
            rs.core.log("productDetails...\n$nativeProductDetails")
            val subscriptionOfferDetailsList =
                nativeProductDetails.subscriptionOfferDetails
            // The currency comes from the first pricing phase of the first offer, and a product
            // with no offers leaves playCurrency as it was. Each product with offers overwrites
            // the value, so the last such product in the list decides it.
            if (subscriptionOfferDetailsList != null && subscriptionOfferDetailsList.isNotEmpty()) {
                val subscriptionOfferDetails =
                    subscriptionOfferDetailsList[0]
                val pricingPhases =
                    subscriptionOfferDetails.pricingPhases
                val pricePhase =
                    pricingPhases.pricingPhaseList[0]
                val currencyCode = pricePhase.priceCurrencyCode
                rs.core.log("currencyCode=$currencyCode")
                YoModel.licenseManager.playCurrency.setValue(currencyCode)
            }
            // Replacing keeps the old position. With [A, B] stored, an update of B stays at index
            // 1 and a new C is appended at index 2.
            if (found != null) {
                getProductDetails()[found.index] = productDetails
            } else {
                getProductDetails().add(productDetails)
            }
        }
    }

    /**
     * Stores SKU details, replacing entries with the same SKU
     */
    private fun storeSkuDetails(skuDetailsList: List<SkuDetails>?) {
        // Null input is ignored and the stored list stays as it was.
        if (skuDetailsList == null) {
            return
        }
        for (nativeSkuDetails in skuDetailsList) {
            val skuDetails: SkuDetails2 = GoogleSkuDetails(nativeSkuDetails)
            val id = skuDetails.getSku()
            // BillingService.indexOfSku returns -1 when the sku is absent, and the wrapper is then
            // appended. Otherwise the wrapper replaces the old entry at the same index.
            val index = BillingService.indexOfSku(getSkuDetails(), id)
            if (index != -1) {
                getSkuDetails().set(index, skuDetails)
            } else {
                getSkuDetails().add(skuDetails)
            }
        }
    }

    /**
     * Query Google Play Billing infrastructure for available purchases
     */
    private fun queryPurchases(callback: ((List<Any>?, RsError?) -> Unit)?) {
        // When the ProductDetails feature exists, only subscriptions are queried, through the
        // newer API. Otherwise in-app purchases are queried first and subscriptions after them.
        if (isProductDetailsSupported()) {
            querySubscriptions(callback)
            return
        }
        // Older string-typed query for INAPP. Its listener chains the SUBS query.
        billingClient.queryPurchasesAsync(
            BillingClient.SkuType.INAPP,
            object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(
                    billingResult: BillingResult,
                    purchasesList: List<Purchase>
                ) {
                    // Gathers the in-app purchases, and later the subscription purchases, so that
                    // both are verified and stored together.
                    val nativePurchases: MutableList<Purchase> = ArrayList()
                    Log.i(
                        LOG_TAG,
                        "Querying purchases elapsed time: " + (AppThreads.getTimeMs() - startTime) + "ms"
                    )
                    // The in-app results are copied into nativePurchases on the thread controller,
                    // not inside this callback.
                    AppThreads.getThreadController().post {
                        addAllPurchases(
                            nativePurchases,
                            purchasesList
                        )
                    }
                    // A failed in-app query calls back with null and an error, and nothing is
                    // stored.
                    if (billingResult.responseCode != BillingResponseCode.OK) {
                        callback?.invoke(null, createError(billingResult))
                        return
                    }
                    // When subscriptions are supported, the second query's answer goes to
                    // handleSubscriptionsQuery, which stores the combined list. Otherwise only the
                    // in-app purchases are verified and applied.
                    if (areSubscriptionsSupported()) {
                        getBillingClient(this@GoogleBillingManager)
                            .queryPurchasesAsync(
                                BillingClient.SkuType.SUBS
                            ) { subBillingResult, subPurchases ->
                                handleSubscriptionsQuery(
                                    nativePurchases,
                                    subBillingResult,
                                    subPurchases
                                )
                            }
                        return
                    }
                    AppThreads.getThreadController().post { applyInventory(this@GoogleBillingManager, nativePurchases) }
                }

                private fun addAllPurchases(
                    nativePurchases: MutableList<Purchase>,
                    purchasesList: List<Purchase>
                ) {
                    nativePurchases.addAll(purchasesList)
                }

                // On OK, the merge is posted to the thread controller. Any failure calls back with
                // null and an error. SERVICE_DISCONNECTED skips the error report, while every
                // other code is reported with the code and the time elapsed since startTime.
                private fun handleSubscriptionsQuery(
                    nativePurchases: MutableList<Purchase>,
                    billingResult: BillingResult,
                    subPurchases: List<Purchase>
                ) {
                    Log.i(
                        LOG_TAG,
                        "Querying subscriptions result code: " + billingResult.responseCode
                    )
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        AppThreads.getThreadController().post {
                            mergeSubscriptions(
                                nativePurchases, subPurchases, callback
                            )
                        }
                        return
                    }
                    if (billingResult.responseCode != BillingResponseCode.SERVICE_DISCONNECTED) {
                        Log.e(
                            LOG_TAG,
                            "Got an error response trying to query subscription purchases"
                        )
                        AppLogger.putInt("responseCode", billingResult.responseCode)
                        AppLogger.putString(
                            "Purchases and subscriptions elapsed time",
                            (AppThreads.getTimeMs() - startTime).toString() + "ms"
                        )
                        AppLogger.logException(RuntimeException("Got an error response trying to query subscription purchases"))
                    }
                    callback?.invoke(null, createError(billingResult))
                }

                // Verifies the combined in-app and subscription list. The callback receives it
                // before storePurchases replaces the stored purchases and fires inventoryChanges.
                private fun mergeSubscriptions(
                    nativePurchases: MutableList<Purchase>,
                    subPurchases: List<Purchase>, callback: ((List<Any>?, RsError?) -> Unit)?
                ) {
                    nativePurchases.addAll(subPurchases)
                    val purchases = verifyAndMapPurchases(nativePurchases)
                    callback?.invoke(purchases, null)
                    storePurchases(purchases)
                }

                // Runs on the thread controller when subscriptions are unsupported. It stores only
                // the verified in-app purchases.
                private fun applyInventory(manager: GoogleBillingManager, nativePurchases: MutableList<Purchase>) {
                    Log.d(LOG_TAG, "Query inventory was successful.")
                    applyPurchases(manager, manager.verifyAndMapPurchases(nativePurchases))
                }
            })
    }

    /**
     * Newer QueryPurchasesParams query for SUBS only. onSubscriptionsQueried in the companion
     * handles the outcome.
     */
    private fun querySubscriptions(callback: ((List<Any>?, RsError?) -> Unit)?) {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { billingResult, subPurchases ->
            onSubscriptionsQueried(
                this,
                callback,
                billingResult,
                subPurchases
            )
        }
    }

    /**
     * Launches the billing flow for a SKU from the stored SKU details.
     */
    private fun launchPurchaseFlow(skuId: String, oldSku: String?, activity: Activity) {
        // Looks up skuId among the stored SKU details. On a miss it logs the id and the current
        // list and throws IllegalStateException, which surfaces from inside runWhenReady.
        Log.d(LOG_TAG, "Launching in-app purchase flow. Replace old SKU? ")
        val index = BillingService.indexOfSku(getSkuDetails(), skuId)
        if (index == -1) {
            AppLogger.putString("skuId", skuId)
            AppLogger.putString("mySkuDetailsList", getSkuDetails().toString())
            throw IllegalStateException("skuId not found in mySkuDetailsList")
        }
        // The cast relies on every entry having come from storeSkuDetails, which wraps each one in
        // GoogleSkuDetails.
        val skuDetails = (getSkuDetails()[index] as GoogleSkuDetails).getSkuDetails()
        val builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        // With oldSku, the new purchase replaces the old subscription at once and charges a
        // prorated price.
        if (oldSku != null) {
            builder.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(oldSku)
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                    .build()
            )
        }
        val params = builder.build()
        // A non-OK launch is logged, with ITEM_ALREADY_OWNED given as the cause, but nothing is
        // returned or rethrown to the caller.
        val responseCode = billingClient.launchBillingFlow(activity, params).responseCode
        if (responseCode != BillingResponseCode.OK) {
            AppLogger.putInt("responseCode", responseCode)
            if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                AppLogger.putString("cause", "item already owned")
            }
            AppLogger.logException(IllegalStateException("launchBillingFlow failed"))
        }
    }

    /**
     * Same launch and logging as launchPurchaseFlow, for params that launchSubscriptionPurchase
     * has already built.
     */
    private fun startBillingFlow(activity: Activity, params: BillingFlowParams) {
        val responseCode = billingClient.launchBillingFlow(activity, params).responseCode
        if (responseCode != BillingResponseCode.OK) {
            AppLogger.putInt("responseCode", responseCode)
            if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                AppLogger.putString("cause", "item already owned")
            }
            AppLogger.logException(IllegalStateException("launchBillingFlow failed"))
        }
    }

    /**
     * Signature verification. Returns true only if the purchase information
     * is signed by the app's key.
     */
    private fun isSignatureValid(signedData: String, signature: String): Boolean {
        // The key is a constant held inside the method and passed to SignatureVerifier together
        // with the signed data and the signature.
        val BASE_64_ENCODED_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlbSvg9dJUHkG+BgUDfDyMcJYVkiMG/nJnbN0anqB7gu9sOIPlklBZ1/jldtKTnLbOwpAdiiT9cjyV7qyKVKox+sW5w1stWKv1tdUfEQvViix4oZs4PiJELZSigu7P3BGPcPcHOt5b2cg5nTdUmbkAr+rLoqaEBfF5PlzRm9+LnGFPn5iF/6xTuzZ6QUsXEjKvNPmuxUPi4fX8C6epr/Tzny+mrrwCIVBXVVLIsd1GqcK3826mq+OwXp8KydOjt94wtjdnTNhATgsaf94cwXKYc5oE0GsfnNVpyFA/b35irDUdpxpt7mofFAnPQJHaxJUSVQm1bcCIzhUH3uv3MsYhQIDAQAB"
        val PLEASE_SET_YOUR_ACTUAL_PUBLIC_KEY = "CONSTRUCT_YOUR"
        // Throws RuntimeException when the key text still contains the marker string, and that
        // stops every verification.
        if (BASE_64_ENCODED_PUBLIC_KEY.contains(PLEASE_SET_YOUR_ACTUAL_PUBLIC_KEY)) {
            throw RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY")
        }
        // Defaults to false. An IOException from SignatureVerifier is logged and the purchase
        // counts as unsigned, while any other exception propagates to verifyAndMapPurchases.
        var result = false
        try {
            result = SignatureVerifier.verifyPurchase(
                BASE_64_ENCODED_PUBLIC_KEY, signedData, signature
            )
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Got an exception trying to validate a purchase: $e")
        }
        return result
    }

    /**
     * Public setter. Within this class its only caller is storePurchases, which sets it to true.
     */
    fun setInventoryReady(ready: Boolean) {
        inventoryReady = ready
    }

    /**
     * Declared as a fun interface so a lambda can be passed. It receives the real connection
     * result, or a locally built OK when the client is already connected.
     */
    fun interface SetupCallback {
        fun onSetupFinished(billingResult: BillingResult)
    }

    companion object {
        private const val LOG_TAG = "GoogleBillingManager"

        /**
         * The details join the code and the debug message. For example, code 3 with the message
         * busy gives "3 (busy)".
         */
        private fun createError(billingResult: BillingResult): RsError {
            return RsError(
                "error", ResourceStrings.translate("Error"),
                "" + billingResult.responseCode + " (" + billingResult.debugMessage + ")"
            )
        }

        /**
         * Like the other one-line helpers below it, this forwards to a private member of the
         * manager so that nested task and listener code can call it.
         */
        private fun applyProductDetails(
            manager: GoogleBillingManager,
            productDetailsList: List<ProductDetails>?
        ) {
            manager.storeProductDetails(productDetailsList)
        }

        private fun applyPurchases(manager: GoogleBillingManager, purchases: List<Any>?) {
            manager.storePurchases(purchases)
        }

        private fun applySkuDetails(
            manager: GoogleBillingManager,
            skuDetailsList: List<SkuDetails>?
        ) {
            manager.storeSkuDetails(skuDetailsList)
        }

        private fun mapPurchases(manager: GoogleBillingManager, nativePurchases: List<Purchase>?): List<Any>? {
            return manager.verifyAndMapPurchases(nativePurchases)
        }

        private fun getBillingClient(manager: GoogleBillingManager): BillingClient {
            return manager.billingClient
        }

        private fun onAcknowledged(billingResult: BillingResult) {
            // The acknowledgement result is not used.
        }

        private fun startSetupWith(manager: GoogleBillingManager, setupCallback: SetupCallback) {
            manager.startSetup(setupCallback)
        }

        /**
         * Mirrors handleSubscriptionsQuery for the newer API. OK posts mapping and storing to the
         * thread controller, and any failure calls back with null and an error. Only codes other
         * than SERVICE_DISCONNECTED are reported, together with the elapsed time.
         */
        private fun onSubscriptionsQueried(
            manager: GoogleBillingManager,
            callback: ((List<Any>?, RsError?) -> Unit)?, billingResult: BillingResult,
            nativePurchases: List<Purchase>
        ) {
            Log.i(LOG_TAG, "Querying subscriptions result code: " + billingResult.responseCode)
            if (billingResult.responseCode == BillingResponseCode.OK) {
                AppThreads.getThreadController().post {
                    handleSubscriptionPurchases(
                        manager,
                        nativePurchases,
                        callback
                    )
                }
                return
            }
            if (billingResult.responseCode != BillingResponseCode.SERVICE_DISCONNECTED) {
                Log.e(
                    LOG_TAG,
                    "Got an error response trying to query subscription purchases"
                )
                AppLogger.putInt("responseCode", billingResult.responseCode)
                AppLogger.putString(
                    "Purchases and subscriptions elapsed time",
                    (AppThreads.getTimeMs() - manager.startTime).toString() + "ms"
                )
                AppLogger.logException(RuntimeException("Got an error response trying to query subscription purchases"))
            }
            callback?.invoke(null, createError(billingResult))
        }

        /**
         * The callback gets the verified list before applyPurchases stores it. The subscription
         * purchases then replace every stored purchase and fire inventoryChanges.
         */
        private fun handleSubscriptionPurchases(
            manager: GoogleBillingManager,
            nativePurchases: List<Purchase>?,
            callback: ((List<Any>?, RsError?) -> Unit)?
        ) {
            val purchases = mapPurchases(manager, nativePurchases)
            callback?.invoke(purchases, null)
            applyPurchases(manager, purchases)
        }
    }

    /**
     * Builds the client with pending purchases enabled and this manager as its listener, but does
     * not connect it. The first startSetup call opens the connection.
     */
    init {
        Log.d(LOG_TAG, "Creating Billing client.")
        billingClient = BillingClient.newBuilder(AppContext.getInstance().getContext())
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // Marks the moment of creation, the baseline for the elapsed-time logs in the purchase
        // queries.
        startTime = AppThreads.getTimeMs()
    }
}
