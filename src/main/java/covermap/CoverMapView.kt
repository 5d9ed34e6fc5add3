/*
 * Draws a fixed-pattern map bitmap at the size set last, on a later main-thread turn. The size is
 * read when load is called, so setSize must come first. dispose stops pending drawing and drops
 * listeners.
 */
package covermap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import cardmodel.LandscapeCoverState
import platform.AppThreads
import rs.core.event.Signal
import rs.lib.mp.pixi.MapSize

/**
 * Draws a simple map of the landscape's location: land, a grid and a pin in the middle. The
 * bitmap comes later, on the main thread, through onBitmapReady.
 */
class CoverMapView(private val context: Context) {
    val onBitmapReady = Signal<Bitmap?>()
    /**
     * 1 by 1 until setSize; width and height are cut to whole pixels in load.
     */
    private var size = MapSize(1f, 1f)
    private var disposed = false

    fun setSize(size: MapSize) {
        this.size = size
    }

    fun load(state: LandscapeCoverState) {
        val width = size.width.toInt()
        val height = size.height.toInt()
        AppThreads.mainThread().post {
            // A dispose between load and drawing skips both the drawing and the dispatch.
            if (disposed) return@post
            // Needs at least 1 px each way; smaller sizes cut down to 0, which createBitmap
            // refuses.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.rgb(200, 230, 201))
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.rgb(165, 214, 167)
            // Lines are one dp wide, so they look alike at any density.
            paint.strokeWidth = context.resources.displayMetrics.density
            // Five lines each way make a 6 by 6 grid: at 300 px wide, the vertical lines fall at
            // 50, 100 and so on up to 250.
            val step = width / 6f
            for (i in 1..5) {
                canvas.drawLine(i * step, 0f, i * step, height.toFloat(), paint)
                canvas.drawLine(0f, i * height / 6f, width.toFloat(), i * height / 6f, paint)
            }
            // Premium gets an orange pin; anything else, unknown info included, gets a red one.
            paint.color = if (state.info?.isPremium() == true) Color.rgb(255, 160, 0) else Color.rgb(211, 47, 47)
            // The radius is a sixteenth of the width, so a 300 px map gets an 18.75 px pin.
            canvas.drawCircle(width / 2f, height / 2f, width / 16f, paint)
            onBitmapReady.dispatch(bitmap)
        }
    }

    fun dispose() {
        disposed = true
        onBitmapReady.removeAllListeners()
    }
}
