/*
 * Every lookup returns its key unchanged, so texts show exactly as written.
 */
package i18n

/**
 * The app's texts. Keys are the English texts, which are shown as they are.
 */
object ResourceStrings {
    fun get(key: String): String = key

    fun translate(key: String): String = key

    /** Replaces {0}, {1}, ... in the text with the arguments. */
    fun format(key: String, vararg args: Any?): String {
        var text = get(key)
        // Example: format("Id: {0}", 7) gives "Id: 7". A null argument becomes "null", and a
        // placeholder without an argument stays as it is.
        args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg.toString()) }
        return text
    }

    fun getUnlockMessage(days: Int): String = format("Watch a video to unlock the landscape for {0} days", days)

    fun getUnlockButtonText(): String = get("Unlock")
}
