/*
 * Holds one process-wide terminating flag that callers set and read; it starts false.
 */
package host

/**
 * The app's host. It is terminating once its main activity finishes.
 */
object Host {
    private var terminating = false

    fun isTerminating() = terminating

    fun setTerminating(value: Boolean) {
        terminating = value
    }
}
