/*
 * Parses an atlas from a DataInputStream into a read-only list of frames.
 */
package rs.lib.mp.fb

import java.io.DataInputStream

/**
 * An atlas structure: the named frames of its texture. Binary form (big-endian, as
 * DataOutputStream writes it): frame count (int), then per frame its name (UTF) and x, y, width,
 * height (ints).
 */
class MpFbTextureAtlas(val frames: List<Frame>) {
    class Frame(val name: String, val x: Int, val y: Int, val width: Int, val height: Int)

    companion object {
        /**
         * Reads the count, then that many frames in order; a negative count makes List throw
         * IllegalArgumentException.
         */
        fun read(input: DataInputStream) = MpFbTextureAtlas(List(input.readInt()) {
            Frame(input.readUTF(), input.readInt(), input.readInt(), input.readInt(), input.readInt())
        })
    }
}
