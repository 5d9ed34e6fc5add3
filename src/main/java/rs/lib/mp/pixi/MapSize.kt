package rs.lib.mp.pixi

/**
 * Width and height of a map, in pixels.
 */
class MapSize(val width: Float, val height: Float)
