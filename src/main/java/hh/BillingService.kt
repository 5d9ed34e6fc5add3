/*
 * start builds the Google billing manager with the configured product ids, links its inventory
 * changes to the licence manager and starts loading purchases. controller can't be read before
 * start runs.
 */
package hh

import billing.GoogleBillingManager
import mg.BillingController
import yo.lib.mp.model.YoModel

/**
 * Holds the app's one billing controller, created when the app starts, which loads the purchases
 * at once. The licence follows its inventory.
 */
object BillingService {
    lateinit var controller: BillingController
        private set

    fun start() {
        val manager = GoogleBillingManager()
        manager.productIds = ArrayList(BillingConfig.productIds)
        // Registered before loading begins, so the first inventory also reaches the licence
        // manager.
        manager.getInventoryChanges().add { YoModel.licenseManager.updatePurchases(manager.getPurchases()) }
        controller = manager
        manager.loadPurchases(false, null)
    }

    /**
     * The index of the SkuDetails2 with this SKU in the list, or -1.
     */
    fun indexOfSku(list: List<Any>, sku: String): Int = list.indexOfFirst { (it as SkuDetails2).getSku() == sku }
}
