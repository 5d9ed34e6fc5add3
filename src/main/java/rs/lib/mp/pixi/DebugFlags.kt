/*
 * One process-wide switch that can be changed at run time.
 */
package rs.lib.mp.pixi

/**
 * Extra logging of the pixi classes, off by default.
 */
object DebugFlags {
    var enabled = false
}
