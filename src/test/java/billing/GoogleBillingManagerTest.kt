/*
 * Checks the Google billing manager against the BillingClient instance. Each test sets the
 * client's setup and query response codes, catalog, supported features and owned purchases before
 * calling the manager. Work the manager posts runs only when idle() drains the main looper, so
 * every call is followed by it before results are read. Purchases built by purchase() are rejected
 * and logged, which lets tests see which purchase path checked them. The licence manager is read
 * to confirm that inventory changes and purchase updates decide whether the app is free.
 */
package billing

import android.app.Activity
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
import com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.FeatureType
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.BillingClient.SkuType.SUBS
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import hh.BillingConfig
import hh.BillingService
import hh.ProductGroup
import hh.Purchase2
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import rs.core.RsError
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class GoogleBillingManagerTest {
    private val manager = BillingService.controller
    private val client = BillingClient.instance
    private val sub = BillingConfig.productIds[0]
    private val licence = YoModel.licenseManager
    /**
     * Built but not set up; it is only passed to purchase launches.
     */
    private val activity get() = Robolectric.buildActivity(Activity::class.java).get()

    // These tests set the store's catalog themselves.
    @Before
    fun emptyCatalog() {
        client.productDetails.clear()
        client.skuDetails.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun logs(text: String) = ShadowLog.getLogs().map { it.msg }.filter { it.contains(text) }

    // Not signed with the app's key: rejected.
    private fun purchase(id: String) = Purchase("""{"productId":"$id","orderId":"o","purchaseToken":"t-$id"}""", "c2lnbmF0dXJl")

    /**
     * Builds one subscription product for the first configured id, with a single offer whose one
     * pricing phase carries the currency.
     */
    private fun details(currency: String) =
        ProductDetails(sub, SUBS, listOf(SubscriptionOfferDetails("offer", PricingPhases(listOf(PricingPhase(currency))))))

    private fun runTask() = manager.createProductDetailsTask(true).also { it.start(); idle() }

    /**
     * The callback runs while the looper is drained; the !! fails the test if it never ran.
     */
    private fun load(): Pair<List<Any>?, RsError?> {
        var result: Pair<List<Any>?, RsError?>? = null
        manager.loadPurchases(false) { list, e -> result = list to e }
        idle()
        return result!!
    }

    @Test
    fun setupFailureReachesEveryQueuedCaller() {
        client.setupResponseCode = BILLING_UNAVAILABLE
        val results = ArrayList<Any>()
        repeat(2) { manager.loadPurchases(false) { list, e -> results.add(list to e!!.getDetails()) } }
        idle()
        // Both queued loads waited on a single connection attempt. Its failure reached each as an
        // empty list with details "3 ()", 3 being BILLING_UNAVAILABLE.
        assertEquals(1, client.connectionCount)
        assertEquals(List(2) { emptyList<Any>() to "3 ()" }, results)
        assertFalse(manager.isInventoryReady())
        client.setupResponseCode = OK
        // A later load connects again and succeeds once setup returns OK.
        assertNull(load().second)
    }

    @Test
    fun queryFailureGivesNullAndError() {
        client.queryResponseCode = ERROR
        // A failed purchase query gives a null list rather than an empty one, with details "6 ()"
        // for ERROR.
        assertEquals(null to "6 ()", load().let { it.first to it.second!!.getDetails() })
        assertFalse(manager.isInventoryReady())
    }

    private fun loadBadlySignedPurchases(): List<String> {
        // Lets the load begun at startup finish first, so it cannot mix with the one below.
        idle() // the load the app starts with
        client.addPurchase(SUBS, purchase("sub"))
        client.addPurchase(INAPP, purchase("inapp"))
        val events = ArrayList<String>()
        manager.getInventoryChanges().add { events.add("changes") }
        manager.loadPurchases(false) { list, _ -> events.add("callback ${list!!.size}") }
        idle()
        // Rejected purchases leave an empty list; the callback runs before the inventory change
        // event, and the licence stays free.
        assertEquals(listOf("callback 0", "changes"), events)
        assertTrue(manager.isInventoryReady() && licence.isFree())
        // Returns the SKUs named in the rejection logs, in log order, showing which purchase types
        // were checked.
        return logs("Signature is bad").map { Regex("sku=(\\w+)").find(it)!!.groupValues[1] }
    }

    @Test
    fun productPathDropsBadlySignedSubscriptionsOnly() {
        // With product details supported, only the subscription purchase is checked and logged.
        assertEquals(listOf("sub"), loadBadlySignedPurchases())
    }

    @Test
    fun legacyPathMergesInAppAndSubscriptions() {
        client.supportedFeatures.remove(FeatureType.PRODUCT_DETAILS)
        // Without that feature, the in-app purchase is checked first and then the subscription.
        assertEquals(listOf("inapp", "sub"), loadBadlySignedPurchases())
    }

    @Test
    fun licenceFollowsInventoryAndPurchaseUpdates() {
        manager.getPurchases().add(Purchase2("{}", "s"))
        // An inventory change with an owned purchase makes the licence paid.
        manager.getInventoryChanges().dispatch()
        assertFalse(licence.isFree())
        val m = manager as GoogleBillingManager
        // An ERROR update is logged as an unknown code and changes nothing.
        m.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(ERROR).build(), null)
        assertEquals(1, logs("unknown resultCode: 6").size)
        assertFalse(licence.isFree())
        // An OK update carrying a badly signed purchase leaves no purchases, so the licence is
        // free again.
        m.onPurchasesUpdated(BillingResult.newBuilder().build(), listOf(purchase(sub)))
        assertTrue(manager.getPurchases().isEmpty() && licence.isFree())
    }

    @Test
    fun productDetailsStoredReplacedAndSetCurrency() {
        // The product with no offers is dropped. A second run replaces the stored product, so one
        // remains and the currency comes from the newer USD offer.
        client.productDetails.addAll(listOf(details("EUR"), ProductDetails("not_sold", SUBS, null)))
        assertTrue(runTask().isSuccess())
        client.productDetails[0] = details("USD")
        runTask()
        assertEquals(listOf(sub), manager.getProductDetails().map { (it as ProductGroup).getProductId() })
        assertEquals("USD", licence.playCurrency.getValue())
        assertTrue(manager.getSkuDetails().isEmpty())
    }

    @Test
    fun legacyPathStoresSkuDetailsReplacingSameSku() {
        client.supportedFeatures.remove(FeatureType.PRODUCT_DETAILS)
        client.skuDetails.add(SkuDetails(sub, SUBS))
        runTask()
        // The new object for the same SKU replaces the old one, which the identity check below
        // confirms.
        client.skuDetails[0] = SkuDetails(sub, SUBS)
        assertTrue(runTask().isSuccess())
        assertSame(client.skuDetails.single(), (manager.getSkuDetails().single() as GoogleSkuDetails).getSkuDetails())
        assertTrue(manager.getProductDetails().isEmpty())
    }

    @Test
    fun taskErrorsOnFailureAndIgnoresResultsWhenCancelled() {
        client.setupResponseCode = BILLING_UNAVAILABLE
        // A setup failure reports the billing code as "3 ()", while a query failure reports
        // "responseCode=6".
        assertEquals("3 ()", runTask().error!!.getDetails())
        client.setupResponseCode = OK
        client.queryResponseCode = ERROR
        assertEquals("responseCode=6", runTask().error!!.getDetails())
        client.queryResponseCode = OK
        client.productDetails.add(details("EUR"))
        // Cancelled before the looper runs, the task's results are ignored: nothing is stored and
        // no currency is set.
        manager.createProductDetailsTask(true).apply { start(); cancel() }
        idle()
        assertTrue(manager.getProductDetails().isEmpty())
        assertNull(licence.playCurrency.getValue())
    }

    @Test
    fun subscriptionFlowOnlyAfterConnectionEndsUnpaid() {
        client.productDetails.add(details("EUR"))
        val product = GoogleProductDetails(client.productDetails[0])
        client.setupResponseCode = BILLING_UNAVAILABLE
        // With setup failing, the purchase flow never launches, so no cancellation is logged.
        manager.launchSubscriptionPurchase(activity, product, 0, null)
        idle()
        assertTrue(logs("user cancelled").isEmpty())
        client.setupResponseCode = OK
        // Once connected, the flow runs and ends as user cancelled, leaving the licence free.
        manager.launchSubscriptionPurchase(activity, product, 0, null)
        idle()
        assertEquals(1, logs("user cancelled").size)
        assertTrue(licence.isFree())
    }

    @Test
    fun skuPurchaseThrowsForUnknownSkuAndLogsFailedLaunch() {
        client.supportedFeatures.remove(FeatureType.PRODUCT_DETAILS)
        client.skuDetails.add(SkuDetails(sub, SUBS))
        runTask()
        // A SKU missing from the stored details throws IllegalStateException before any launch.
        assertThrows(IllegalStateException::class.java) { manager.startSkuPurchase(activity, 0, "unknown", null, SUBS) }
        client.addPurchase(SUBS, purchase(sub))
        // Owning the subscription already makes the launch fail, logged with that cause.
        manager.startSkuPurchase(activity, 0, sub, null, SUBS)
        assertEquals(1, logs("cause=item already owned").size)
    }

    @Test
    fun manageUrlAndAvailability() {
        // The URL carries the SKU and the app's package name as query parameters.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=$sub&package=yo.app", manager.getManageSubscriptionUrl(sub))
        var available: Boolean? = null
        manager.checkAvailability { available = it }
        // With this client the callback receives false.
        assertEquals(false, available)
    }

    @Test
    fun signatureVerifierAcceptsOnlyDataSignedWithTheKey() {
        // The test's own key pair; the app's key is never matched.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // The public key is passed as Base64 of its encoded form, with no line breaks.
        val key = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        val data = """{"productId":"p"}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(pair.private)
            update(data.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        // Only the exact signed data passes. Changed data or a malformed signature gives false,
        // while a key that cannot be decoded throws IOException.
        assertTrue(SignatureVerifier.verifyPurchase(key, data, signature))
        assertFalse(SignatureVerifier.verifyPurchase(key, """{"productId":"q"}""", signature))
        assertFalse(SignatureVerifier.verifyPurchase(key, data, "bad!"))
        assertThrows(IOException::class.java) { SignatureVerifier.verifyPurchase("bm90IGEga2V5", data, signature) }
    }
}
