/*
 * Carries a single number, variantIndex, into a bitmap load.
 */
package bitmap

class BitmapLoadParams(val variantIndex: Int)
