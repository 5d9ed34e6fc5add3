/*
 * Holds the app-wide model objects and the managers backed by settings. YoModel.init must run
 * before any manager is read, since the lateinit properties throw until then; it creates every
 * manager anew and loads the landscape info collection. The managers read the shared preferences
 * through a file-level getter on each call, so they see current settings rather than a snapshot.
 */
package yo.lib.mp.model

import appcontext.AppContext
import rs.core.event.EventSource
import rs.core.event.MutableValue
import rs.core.event.Signal
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The app's model, made anew when the app starts.
 */
object YoModel {
    lateinit var licenseManager: LicenseManager
        private set
    lateinit var locationManager: LocationManager
        private set
    lateinit var landscapeManager: LandscapeManager
        private set
    lateinit var remoteConfig: RemoteConfig
        private set
    lateinit var ad: AdModel
        private set

    fun init() {
        licenseManager = LicenseManager()
        locationManager = LocationManager()
        landscapeManager = LandscapeManager()
        remoteConfig = RemoteConfig()
        ad = AdModel()
        LandscapeInfoCollection.load()
    }
}

private val prefs get() = AppContext.getInstance().getPreferences()

/**
 * The licence is free unless the store's inventory holds a verified purchase.
 */
class LicenseManager {
    val onChange = EventSource()
    val playCurrency = MutableValue<String?>(null)
    var limitedDaysCount = 0
    var isTemporaryUnlimitedRu = false
    private var paid = false

    fun isFree(): Boolean = !paid

    fun allNativeLandscapesAllowed(): Boolean = YoModel.remoteConfig.getBooleanParameter("all_native_landscapes_allowed")

    /**
     * Called when the store's inventory changes, with its verified purchases.
     */
    fun updatePurchases(verifiedPurchases: List<Any>) {
        val isPaid = verifiedPurchases.isNotEmpty()
        // Only a switch between free and paid fires onChange; for example, an empty list arriving
        // again does nothing.
        if (isPaid == paid) return
        paid = isPaid
        onChange.dispatch()
    }
}

class LocationManager {
    /**
     * "home" is used when no location has been saved.
     */
    fun selectedId(): String = prefs.getString("selected_location_id", "home")!!
}

class LandscapeManager {
    /**
     * A location with no saved landscape gives the DEFAULT marker, which resolveLandscapeId turns
     * into the collection's default id.
     */
    fun findLandscapeIdForLocationId(locationId: String): String =
        prefs.getString("location.$locationId.landscape", DEFAULT)!!

    fun resolveLandscapeId(landscapeId: String): String = when (landscapeId) {
        DEFAULT -> LandscapeInfoCollection.defaultId()
        RANDOM -> LandscapeInfoCollection.randomId()
        else -> landscapeId
    }

    companion object {
        const val DEFAULT = "#default"
        const val RANDOM = "#random"
    }
}

/**
 * Parameters the server may change, read from the app's settings, with defaults here.
 */
class RemoteConfig {
    /**
     * A stored value wins over the default; a name missing from both throws IllegalStateException
     * naming the parameter.
     */
    fun getLongParameter(name: String): Long = prefs.getLong(name, checkNotNull(LONG_DEFAULTS[name]) { "No parameter $name" })

    /**
     * A boolean parameter that was never stored reads as false.
     */
    fun getBooleanParameter(name: String): Boolean = prefs.getBoolean(name, false)

    /**
     * How old the weather of a kind ("current", "forecast") may be when the user comes back;
     * -1 turns the refresh off.
     */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(kind: String): Long =
        prefs.getLong("weather_download_on_user_entrance_timeout_ms.$kind", if (kind == "current") 600_000L else 3_600_000L)

    /**
     * Example: psi_display_timeout_sec defaults to 86400 seconds, one day, unless the settings
     * hold another value.
     */
    companion object {
        private val LONG_DEFAULTS = mapOf(
            "psi_buy_unlimited_timeout_sec" to 3600L,
            "psi_display_timeout_sec" to 86400L,
        )
    }
}

class AdModel {
    val nativeSplashOwner = NativeSplashAdOwner()
    var canRequestAds = true
    /** Tells how each rewarded video ended. */
    val rewardedVideoFinish = Signal<RewardedVideoResult>()
}
