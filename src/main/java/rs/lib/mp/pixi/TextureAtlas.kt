/*
 * Pairs a loaded texture with its parsed frames; dispose frees only the texture.
 */
package rs.lib.mp.pixi

import rs.lib.mp.fb.MpFbTextureAtlas

/**
 * A texture with the frames its structure names.
 */
class TextureAtlas(val texture: Texture, val structure: MpFbTextureAtlas, val variantIndex: Int) {
    fun dispose() {
        texture.dispose()
    }
}
