/*
 * WindowWeather holds the weather UI and a location model, whose weather has a current loader and
 * a forecast loader. Each loader makes a background task that asks WeatherServer, fails on a
 * main-looper timeout, and on an answer stores the body and its time in AppContext's preferences.
 * cancel affects only the loader's latest task, and dispose cancels both loaders.
 */
package base

import android.os.Handler
import android.os.Looper
import appcontext.AppContext
import rs.core.RsError
import rs.core.task.BackgroundTask
import rs.core.task.Task
import time.MpTime
import weatherserver.WeatherServer

/**
 * The weather side of the window: its GL UI and the weather of the location it shows.
 */
class WindowWeather(locationId: String) {
    private val ui = WeatherUi()
    private val locationModel = LocationModel(locationId)

    fun ui() = ui
    fun locationModel() = locationModel

    fun dispose() {
        locationModel.weather.currentLoader.cancel()
        locationModel.weather.forecastLoader.cancel()
    }
}

class WeatherUi {
    val licenseBadge = LicenseBadge()
}

/**
 * Shows how many days a limited licence has left.
 */
class LicenseBadge {
    @Volatile
    var days = -1
        private set

    fun setLimitedDaysCount(count: Int) {
        days = count
    }
}

class LocationModel(locationId: String) {
    val weather = LocationWeather(locationId)
}

class LocationWeather(locationId: String) {
    val currentLoader = WeatherLoader(locationId, "current")
    val forecastLoader = WeatherLoader(locationId, "forecast")
}

/**
 * Loads one kind of weather ("current", "forecast") of a location from the weather server and
 * keeps the last answer, with its time, in the app's settings.
 */
class WeatherLoader(private val locationId: String, private val kind: String) {
    /**
     * Fetched on every use, so AppContext must be initialised before the first load or read.
     */
    private val prefs get() = AppContext.getInstance().getPreferences()
    /**
     * Location "loc1" with kind "current" stores its body under "weather.loc1.current" and its
     * time under "weather.loc1.current.time".
     */
    private val key = "weather.$locationId.$kind"
    private var task: Task? = null
    private val handler = Handler(Looper.getMainLooper())

    /** When the weather was last loaded; unset when never. */
    val lastLoadTime: Long
        get() = prefs.getLong("$key.time", MpTime.UNSET)

    fun createLoadTask(isManual: Boolean, timeoutMs: Long, isBackground: Boolean): Task {
        val loadTask = object : BackgroundTask() {
            override fun doStart() {
                // A server that has not answered within the timeout fails the load.
                handler.postDelayed({ errorFinish(RsError("weatherTimeout", "Weather load timed out")) }, timeoutMs)
                WeatherServer.request(locationId, kind) { body ->
                    when {
                        // An answer arriving after the task has finished, through timeout or
                        // cancel, is dropped and stores nothing.
                        isFinished -> return@request
                        body == null -> errorFinish(RsError("weatherNotLoaded", "No weather for $locationId, $kind"))
                        else -> {
                            // Body and time go into one edit; apply writes them to disk
                            // asynchronously.
                            prefs.edit().putString(key, body).putLong("$key.time", MpTime.now()).apply()
                            done()
                        }
                    }
                }
            }
        }
        // isManual and isBackground appear only in the task's name.
        loadTask.name = "WeatherLoadTask($locationId, $kind, manual=$isManual, background=$isBackground)"
        // Only the latest task is kept; an earlier one can no longer be cancelled through cancel.
        task = loadTask
        return loadTask
    }

    fun cancel() {
        task?.cancel()
    }
}
