/*
 * Holds the application context in a single instance. init must run before getInstance.
 */
package appcontext

import android.content.Context
import android.content.SharedPreferences

/**
 * The application context, set when the app starts.
 */
class AppContext private constructor(private val context: Context) {
    fun getContext(): Context = context

    /** The app's own settings. */
    fun getPreferences(): SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    companion object {
        private var instance: AppContext? = null

        fun init(context: Context) {
            // Keeps the application context, so an activity passed in is not held; calling init
            // again replaces the instance.
            instance = AppContext(context.applicationContext)
        }

        // Throws IllegalStateException until init has run.
        fun getInstance(): AppContext = checkNotNull(instance) { "AppContext is not initialised" }
    }
}
