/*
 * Carries a purchase's raw JSON and signature. The store and product ids are set after
 * construction and appear only in toString, which leaves out the JSON and signature.
 */
package hh

/**
 * A verified purchase: the store's signed JSON and its signature, with the store and product.
 */
class Purchase2(val json: String, val signature: String) {
    private var storeId: String? = null
    private var productId: String? = null

    fun setStoreId(storeId: String) {
        this.storeId = storeId
    }

    fun setProductId(productId: String) {
        this.productId = productId
    }

    override fun toString(): String = "Purchase2(storeId=$storeId, productId=$productId)"
}
