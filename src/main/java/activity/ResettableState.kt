package activity

/**
 * The state a window starts from again when its host resets it. The window holds none of its own
 * yet.
 */
class ResettableState
