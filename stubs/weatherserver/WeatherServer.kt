// Stands in for the weather server: holds each location's weather in memory and answers from it.
package weatherserver

import android.os.Handler
import android.os.Looper

object WeatherServer {
    private val store = HashMap<String, String>()

    /** Publishes the weather of a kind ("current", "forecast") for a location. */
    fun put(locationId: String, kind: String, body: String) {
        store["$locationId/$kind"] = body
    }

    /** Answers on the main thread, as a network reply arrives: the held weather, or null. */
    fun request(locationId: String, kind: String, reply: (String?) -> Unit) {
        val body = store["$locationId/$kind"]
        Handler(Looper.getMainLooper()).post { reply(body) }
    }
}
