/*
 * Collects key-value context in one process-wide ordered map, prints it with the next logged
 * exception, then empties it.
 */
package logging

import android.util.Log

/**
 * Error log. Values put before an exception are reported with it.
 */
class AppLogger {
    companion object {
        private const val TAG = "AppLogger"
        /**
         * Shared by all callers. Insertion order is report order, and a repeated key keeps its
         * first place.
         */
        private val values = LinkedHashMap<String, String?>()

        fun setValue(key: String, value: String?) {
            values[key] = value
        }

        fun putString(key: String, value: String?) = setValue(key, value)

        fun putInt(key: String, value: Int) = setValue(key, value.toString())

        fun logException(e: Throwable) {
            Log.e(TAG, "$e, values=$values", e)
            // Each value is reported once.
            values.clear()
        }

        fun reportError(e: Throwable) = logException(e)
    }
}
