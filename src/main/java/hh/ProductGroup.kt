/*
 * Exposes only the product id that ties a group of offers to the store.
 */
package hh

/**
 * A product the store offers, with its offers.
 */
interface ProductGroup {
    fun getProductId(): String
}
