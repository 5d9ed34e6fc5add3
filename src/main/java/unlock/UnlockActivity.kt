/*
 * Loads the store's product details on creation, then shows one button per product id, and a tap
 * buys through the same path the list came from. It finishes once the licence is no longer free,
 * and onDestroy detaches the licence listener and the task.
 */
package unlock

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import hh.BillingService
import hh.ProductGroup
import hh.SkuDetails2
import i18n.ResourceStrings
import rs.core.p
import rs.core.task.Task
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Offers the subscriptions the store holds, one button each, and closes once the licence is paid.
 */
class UnlockActivity : AppCompatActivity() {
    /**
     * Read through BillingService on each use.
     */
    private val controller get() = BillingService.controller
    private var task: Task? = null
    /**
     * Held in a field so onDestroy removes the same action it added.
     */
    private val onLicenseChange = { if (!YoModel.licenseManager.isFree()) finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unlock_activity)
        p("UnlockActivity", "onCreate: source=${intent.getIntExtra("source", 0)}")
        YoModel.licenseManager.onChange.add(onLicenseChange)
        val task = controller.createProductDetailsTask(true)
        // Set before start, so a task that finishes at once still reaches onDetailsLoaded.
        task.onFinishCallback = Task.Listener { onDetailsLoaded() }
        this.task = task
        task.start()
    }

    private fun onDetailsLoaded() {
        val status = findViewById<TextView>(R.id.unlock_status)
        val offers = findViewById<LinearLayout>(R.id.unlock_offers)
        val error = task?.error
        if (error != null) {
            // On error the status shows the error's message and no buttons are added.
            status.text = error.message
            return
        }
        // Only a connected store answers which of its APIs it supports
        val ids = if (controller.isProductDetailsSupported()) controller.getProductDetails().map { (it as ProductGroup).getProductId() }
        else controller.getSkuDetails().map { (it as SkuDetails2).getSku() }
        status.text = ResourceStrings.get(if (ids.isEmpty()) "No offers" else "Unlock all landscapes with a subscription")
        // A button's index is the product's position in the same list that buy reads, so both must
        // use the same path.
        ids.forEachIndexed { i, id ->
            val button = Button(this)
            button.text = id
            button.setOnClickListener { buy(i, id) }
            offers.addView(button)
        }
    }

    private fun buy(index: Int, id: String) {
        p("UnlockActivity", "buy: $id")
        if (controller.isProductDetailsSupported()) {
            // Always buys offer 0 and passes no old subscription.
            controller.launchSubscriptionPurchase(this, controller.getProductDetails()[index] as ProductGroup, 0, null)
        } else {
            controller.startSkuPurchase(this, index, id, null, "subs")
        }
    }

    override fun onDestroy() {
        YoModel.licenseManager.onChange.remove(onLicenseChange)
        // The callback is cleared first, so cancelling does not run onDetailsLoaded on a destroyed
        // activity.
        task?.onFinishCallback = null
        task?.cancel()
        super.onDestroy()
    }
}
