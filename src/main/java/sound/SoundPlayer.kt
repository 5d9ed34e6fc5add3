/*
 * Holds a volume level that reads as zero once disposed.
 */
package sound

/**
 * The volume a window's sounds play at; silent once disposed. [shared] is the app's own, which a
 * wallpaper window takes on.
 */
class SoundPlayer {
    private var level = 1f
    private var disposed = false

    val volume: Float
        get() = if (disposed) 0f else level

    fun setVolume(value: Float) {
        level = value
    }

    fun dispose() {
        disposed = true
    }

    companion object {
        val shared = SoundPlayer()
    }
}
