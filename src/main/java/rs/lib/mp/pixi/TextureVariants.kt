/*
 * Maps a variant index to its folder name: 0 is sd and 1 is hd.
 */
package rs.lib.mp.pixi

/**
 * Folder names of the texture variants, by variant index.
 */
object TextureVariants {
    val names = listOf("sd", "hd")
}
