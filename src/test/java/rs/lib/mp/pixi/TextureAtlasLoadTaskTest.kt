/*
 * Loads a texture atlas, a png image plus a bin frame table, through TextureAtlasLoadTask. The
 * Renderer's GL thread looper is paused, so each test decides when the GL step runs. load() starts
 * the task, flushes the GL queue, then reads the outcome through getAtlasAsync. The cases cover
 * path and locator modes, variant folders, missing files, cancellation and disposal.
 */
package rs.lib.mp.pixi

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import resource.PathLocator

@RunWith(RobolectricTestRunner::class)
class TextureAtlasLoadTaskTest {
    private lateinit var renderer: Renderer

    @Before
    fun setUp() {
        renderer = Renderer()
        // The GL thread runs posted work only when the test flushes it.
        shadowOf(renderer.glThread.looper).pause()
    }

    @After
    fun tearDown() {
        shadowOf(renderer.glThread.looper).unPause()
        renderer.dispose()
    }

    private fun load(task: TextureAtlasLoadTask): TextureAtlas? {
        task.start()
        shadowOf(renderer.glThread.looper).idle()
        // Set only if the callback runs inside getAtlasAsync; after the flush, a finished task is
        // expected to answer at once, otherwise null comes back.
        var result: TextureAtlas? = null
        task.getAtlasAsync(object : TextureAtlasLoadTask.Callback {
            override fun onComplete(atlas: TextureAtlas?) {
                result = atlas
            }
        })
        return result
    }

    @Test
    fun loadsAtlasFromPath() {
        val task = TextureAtlasLoadTask(renderer, "ui/ui_atlas", 1)
        val atlas = load(task)!!
        assertTrue(task.isSuccess())
        // The full atlas is 64 pixels wide with two frames, the second starting at x 32.
        assertEquals(64, atlas.texture.bitmap!!.width)
        assertEquals("ui/ui_atlas", atlas.texture.path)
        assertEquals(listOf("left", "right"), atlas.structure.frames.map { it.name })
        assertEquals(32, atlas.structure.frames[1].x)
        // Smoothing reaches the texture load in path mode as in locator mode
        val smooth = TextureAtlasLoadTask(renderer, "ui/ui_atlas", 1).apply { smoothing = true; maxSize = 32 }
        val bitmap = load(smooth)!!.texture.bitmap!!
        assertEquals(32, bitmap.width)
        assertTrue(shadowOf(bitmap).createdFromFilter)
    }

    @Test
    fun variantIndexLoadsFromVariantFolder() {
        val task = TextureAtlasLoadTask(renderer, "ui/ui_atlas", 1)
        // Variant 0 with scale 0.5 loads the half-size image, 32 pixels wide, while the texture
        // keeps the path, variant and scale as set.
        task.variantIndex = 0
        task.scale = 0.5f
        val texture = load(task)!!.texture
        // ui/sd/ui_atlas.png is the half-size copy; the texture keeps the path as set.
        assertEquals(32, texture.bitmap!!.width)
        assertEquals("ui/ui_atlas", texture.path)
        assertEquals(0, texture.variantIndex)
        assertEquals(0.5f, texture.scale)
    }

    @Test
    fun loadsAtlasFromTwoLocators() {
        val task = TextureAtlasLoadTask(renderer, PathLocator("ui/ui_atlas.png"), PathLocator("ui/ui_atlas.bin"), 1)
        assertEquals(2, load(task)!!.structure.frames.size)
        assertTrue(task.isSuccess())
    }

    @Test
    fun missingPngOrBinGivesErrorAndNoAtlas() {
        // Each pair has exactly one missing file; either case gives a null atlas and a set error.
        for ((png, bin) in listOf("ui/none.png" to "ui/ui_atlas.bin", "ui/ui_atlas.png" to "ui/none.bin")) {
            val task = TextureAtlasLoadTask(renderer, PathLocator(png), PathLocator(bin), 1)
            assertNull(load(task))
            assertNotNull(task.error)
        }
    }

    @Test
    fun cancelBeforeGlStepBuildsNothing() {
        val task = TextureAtlasLoadTask(renderer, "ui/ui_atlas", 1)
        task.start()
        // Cancelled while its GL step is still queued, so the flush must not build an atlas.
        task.cancel()
        shadowOf(renderer.glThread.looper).idle()
        assertTrue(task.isCancelled)
        assertNull(task.textureAtlas)
    }

    @Test
    fun disposeReleasesTexture() {
        val task = TextureAtlasLoadTask(renderer, "ui/ui_atlas", 1)
        val texture = load(task)!!.texture
        val bitmap = texture.bitmap!!
        // Disposing the task recycles the bitmap and clears the texture's reference to it.
        task.dispose()
        assertTrue(bitmap.isRecycled)
        assertNull(texture.bitmap)
        // A disposed renderer cancels the task in doInit, before any load is added
        val cancelled = TextureAtlasLoadTask(Renderer().also { it.dispose() }, "ui/ui_atlas", 1)
        cancelled.start()
        assertTrue(cancelled.isCancelled)
        cancelled.dispose()
    }
}
