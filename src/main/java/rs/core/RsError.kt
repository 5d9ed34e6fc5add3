/*
 * Carries an error id and a message fixed at creation, with details that can be set later.
 */
package rs.core

/**
 * An error with an id, a message for the user and optional technical details.
 */
class RsError(val id: String, val message: String, private var details: String? = null) {
    fun getDetails(): String? = details

    fun setDetails(details: String?) {
        this.details = details
    }

    /**
     * Includes the details, so logs show them.
     */
    override fun toString(): String = "RsError(id=$id, message=$message, details=$details)"
}
