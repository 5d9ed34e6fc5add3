/*
 * Fixed billing settings: the product ids BillingService loads and the store id.
 */
package hh

/**
 * The store the app sells through and the products it sells there.
 */
object BillingConfig {
    /** Subscriptions that unlock every landscape: monthly and yearly. */
    val productIds = listOf("unlimited_monthly", "unlimited_yearly")

    fun getStoreId(): String = "google"
}
