/*
 * Drives a landscape card. setParams builds the cover state, the location-binding model and the
 * favorite switch from saved settings, and registers for rewarded-video results. onStart and
 * onHeaderViewBound then push the lock state and the manifest status out through the callbacks.
 * Menu items, the buttons and the cover's choice list all lead to onMenuItemSelected or select.
 * Those end the card through finishWith with a result bundle, or open a dialog, the unlock screen
 * or a link. Binding, switch and trial changes set isChanged, so back closes with a changed
 * result; dispose unhooks the listener and drops the callbacks.
 */
package viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import appcontext.AppContext
import bundlemap.BundleMap
import cardmodel.LandscapeCoverState
import carddata.ButtonState
import carddata.DialogData
import carddata.FinishRequest
import carddata.OpenLinkRequest
import carddata.SwitchItem
import carddata.ToastData
import i18n.ResourceStrings
import platform.AppThreads
import rs.core.event.MutableValue
import rs.core.event.Signal
import rs.core.event.createListener
import time.MpTime
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.options.DebugOptions

/**
 * id is one of the companion's constants, which onMenuItemSelected switches on.
 */
class CardMenuItem(val id: Int, val title: String, val isPrimary: Boolean = false)

/**
 * buildMenu replaces the inner items list; the outer value keeps the same CardMenuState.
 */
class CardMenuState {
    val items = MutableValue<List<CardMenuItem>>(emptyList())
}

class BindingItem(val id: String, val summary: String)

/**
 * The location choice of the card: which item is selected, and whether its dialog shows.
 */
class BindingDialogModel(val title: String, val items: List<BindingItem>, selectedId: String) {
    val show = MutableValue(false)
    val selectedId = MutableValue<String?>(selectedId)

    /**
     * first throws NoSuchElementException when selectedId matches no item, for example when it
     * holds null.
     */
    fun findSelectedItem(): BindingItem = items.first { it.id == selectedId.getValue() }
}

/**
 * The card of one landscape. A premium landscape is locked while the licence is free and no
 * rewarded trial has days left: then it can't be selected or bound to a location, and the card
 * offers the unlock panel and the purchase. Closing the card after a change reports it to the
 * caller.
 */
class LandscapeCardViewModel : ViewModel() {
    /**
     * Null until setParams; the state getter throws IllegalStateException before then, so almost
     * every method needs setParams to have run.
     */
    private val coverState = MutableValue<LandscapeCoverState?>(null)
    private val menuState = MutableValue(CardMenuState())
    private val confirmDialogRequest = Signal<DialogData>()
    private val choiceDialogRequest = Signal<DialogData>()
    private var onProgressChange: ((Boolean) -> Unit)? = null
    private var onFinish: ((FinishRequest) -> Unit)? = null
    private var onToast: ((ToastData) -> Unit)? = null
    private var onShowUnlockScreen: (() -> Unit)? = null
    private var onOpenLink: ((OpenLinkRequest) -> Unit)? = null
    private var onUnlockPanelVisibilityChange: ((Boolean) -> Unit)? = null
    private var onLeftButtonChange: ((ButtonState) -> Unit)? = null
    private var onRightButtonChange: ((ButtonState) -> Unit)? = null
    private var onManifestLoaded: ((Boolean) -> Unit)? = null
    /**
     * Set only in setParams; bindingDialogModel() called earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bindingModel: BindingDialogModel
    private var switches = emptyList<SwitchItem>()
    private var choiceItems = emptyList<CardMenuItem>()
    /**
     * Holds the one action awaiting confirmation; a second confirm replaces it, and onConfirm runs
     * and clears it.
     */
    private var pendingConfirm: (() -> Unit)? = null
    /**
     * Set by a switch change, a binding change or a rewarded trial, and never cleared here;
     * onBackPressed reads it.
     */
    private var isChanged = false
    /**
     * The location selected when setParams ran; the binding key in onBindingSelected is built from
     * it.
     */
    private var locationId = ""
    /**
     * Kept in a field so that dispose removes the same instance setParams added.
     */
    private val rewardedListener = createListener { result: RewardedVideoResult -> onRewardedVideoResult(result) }

    private val state: LandscapeCoverState
        get() = checkNotNull(coverState.getValue())

    /** The screen's title; the landscape's name shows on its cover. */
    val title: String = ResourceStrings.get("Landscape")

    fun coverState(): MutableValue<LandscapeCoverState?> = coverState

    fun menuState(): MutableValue<CardMenuState> = menuState

    fun confirmDialogRequest(): Signal<DialogData> = confirmDialogRequest

    fun choiceDialogRequest(): Signal<DialogData> = choiceDialogRequest

    fun bindingDialogModel(): BindingDialogModel = bindingModel

    fun switchItems(): List<SwitchItem> = switches

    fun setOnProgressChange(callback: (Boolean) -> Unit) { onProgressChange = callback }
    fun setOnFinish(callback: (FinishRequest) -> Unit) { onFinish = callback }
    fun setOnToast(callback: (ToastData) -> Unit) { onToast = callback }
    fun setOnShowUnlockScreen(callback: () -> Unit) { onShowUnlockScreen = callback }
    fun setOnOpenLink(callback: (OpenLinkRequest) -> Unit) { onOpenLink = callback }
    fun setOnUnlockPanelVisibilityChange(callback: (Boolean) -> Unit) { onUnlockPanelVisibilityChange = callback }
    fun setOnLeftButtonChange(callback: (ButtonState) -> Unit) { onLeftButtonChange = callback }
    fun setOnRightButtonChange(callback: (ButtonState) -> Unit) { onRightButtonChange = callback }
    fun setOnManifestLoaded(callback: (Boolean) -> Unit) { onManifestLoaded = callback }

    /**
     * Reads the landscape id from the card's arguments; the location choice and the switches
     * start from the saved settings.
     */
    fun setParams(params: BundleMap) {
        val state = LandscapeCoverState(checkNotNull(params.getString(LandscapeCardDialogActivity.EXTRA_LANDSCAPE_ID)))
        val id = state.landscapeId
        coverState.setValue(state)
        locationId = YoModel.locationManager.selectedId()
        val landscapes = YoModel.landscapeManager
        // Example: location "home" with no saved key gives "#default", which resolves to the
        // collection's default id, so the default landscape shows as bound even without an
        // explicit binding.
        val isBound = landscapes.resolveLandscapeId(landscapes.findLandscapeIdForLocationId(locationId)) == id
        bindingModel = BindingDialogModel(
            ResourceStrings.get("Location"),
            listOf(BindingItem(NO_LOCATION, ResourceStrings.get("None")), BindingItem(locationId, ResourceStrings.get("Current location"))),
            if (isBound) locationId else NO_LOCATION
        )
        // Every later selection in the dialog is written to the settings by onBindingSelected.
        bindingModel.selectedId.observe(::onBindingSelected)
        // The switch key equals the preference key, so onSwitchChanged can write straight to
        // item.key.
        switches = listOf(SwitchItem("landscape.$id.favorite", ResourceStrings.get("Favorite"), prefs.getBoolean("landscape.$id.favorite", false)))
        YoModel.ad.rewardedVideoFinish.addListener(rewardedListener)
        // Built before the manifest may be known, so the Surprise item appears only once
        // loadManifest rebuilds the menu.
        buildMenu()
    }

    fun isBindingEnabled(): Boolean = state.info != null && !isLocked()

    fun isServerInfoEnabled(): Boolean = state.isServer

    fun onStart() = updateLockState()

    /** Each bound header is told of the manifest, loading it first where needed. */
    fun onHeaderViewBound() {
        updateLockState()
        // An already loaded manifest is reported as true at once; otherwise loadManifest reports
        // later.
        if (state.info?.hasManifest == true) onManifestLoaded?.invoke(true) else loadManifest()
    }

    /**
     * The manifest arrives later, on the main thread, with progress shown meanwhile.
     */
    fun loadManifest() {
        // Without info the callback is told false at once, and no progress is shown.
        val info = state.info ?: return run { onManifestLoaded?.invoke(false) }
        onProgressChange?.invoke(true)
        AppThreads.mainThread().post {
            // Runs on the main thread; after it, buildMenu can add the Surprise item that the
            // manifest allows.
            val loaded = info.loadManifest()
            buildMenu()
            onProgressChange?.invoke(false)
            onManifestLoaded?.invoke(loaded)
        }
    }

    fun onMenuItemSelected(id: Int) {
        when (id) {
            SELECT -> select()
            // Nothing is deleted here: the card closes with action=delete only after onConfirm
            // runs the stored action.
            DELETE -> confirm(ResourceStrings.get("Delete the landscape?")) { finishWith(Activity.RESULT_OK, "action" to "delete") }
            // The request carries the landscape id and LINK_REQUEST_CODE; what the link gives back
            // returns through onLinkResult.
            OPEN_IN_BROWSER -> onOpenLink?.invoke(OpenLinkRequest(SITE_URL + state.shortId, BundleMap(mapOf(LandscapeCardDialogActivity.EXTRA_LANDSCAPE_ID to state.landscapeId)), LINK_REQUEST_CODE))
            LOCATION -> bindingModel.show.setValue(true)
            BUY -> onShowUnlockScreen?.invoke()
            CLOSE -> finishWith(Activity.RESULT_CANCELED)
        }
    }

    /**
     * The surprise id goes into the result after action=select, and only when the landscape is
     * unlocked.
     */
    fun onSurpriseItemSelected(id: String) = select("surpriseId" to id)

    fun onLeftButtonClick() = select()

    fun onRightButtonClick() {
        onShowUnlockScreen?.invoke()
    }

    /** The cover offers the card's actions as a list (the only way to them on TV). */
    fun onCoverClick() {
        // Kept as a snapshot, so an index from the dialog maps to the same list even if the menu
        // is rebuilt meanwhile; for example, a menu of Select, Share and Close gives Select and
        // Close, and index 1 selects Close.
        choiceItems = menuState.getValue().items.getValue().filter { it.id != SURPRISE && it.id != SHARE }
        choiceDialogRequest.dispatch(DialogData(items = choiceItems))
    }

    fun onChoiceSelected(index: Int) = onMenuItemSelected(choiceItems[index].id)

    /** The map stands for the location, so a tap on it opens the location choice. */
    fun onCoverMapClick() {
        if (isBindingEnabled()) bindingModel.show.setValue(true)
    }

    fun onConfirm() {
        // Cleared before it runs, so a repeated confirmation does nothing.
        val action = pendingConfirm ?: return
        pendingConfirm = null
        action()
    }

    fun onSwitchChanged(index: Int, isChecked: Boolean) {
        val item = switches[index]
        item.setChecked(isChecked)
        prefs.edit().putBoolean(item.key, isChecked).apply()
        isChanged = true
    }

    /** What a link opened by the card gives back goes on to the card's caller. */
    fun onLinkResult(result: BundleMap) {
        onFinish?.invoke(FinishRequest(Activity.RESULT_OK, result))
    }

    /**
     * A rewarded (watched or skipped) video unlocks the landscape for the trial days.
     */
    fun onRewardedVideoResult(result: RewardedVideoResult) {
        val info = state.info ?: return
        // Without info, or for a result that is not rewarded, nothing changes.
        if (!result.isRewarded) return
        info.isRewardedTrial = true
        // With the counter above zero, isLocked returns false until something lowers it.
        info.trialDaysCounter = LandscapeInfo.TRIAL_DAYS
        info.trialTimestamp = MpTime.now()
        info.apply()
        isChanged = true
        // Pushes the buttons, the unlock panel and the menu again, so Buy and the panel go away.
        updateLockState()
        onToast?.invoke(ToastData(ResourceStrings.format("The landscape is unlocked for {0} days", LandscapeInfo.TRIAL_DAYS), ToastData.LONG))
    }

    /** After a change the card closes with it; otherwise back does its usual work. */
    fun onBackPressed(): Boolean {
        // false lets the caller do its default back handling.
        if (!isChanged) return false
        finishWith(Activity.RESULT_OK, "changed" to true)
        return true
    }

    /**
     * With the callbacks nulled, a manifest load still posted finishes without telling anyone.
     */
    fun dispose() {
        YoModel.ad.rewardedVideoFinish.removeListener(rewardedListener)
        coverState.removeAllListeners()
        confirmDialogRequest.removeAllListeners()
        choiceDialogRequest.removeAllListeners()
        onProgressChange = null
        onFinish = null
        onToast = null
        onShowUnlockScreen = null
        onOpenLink = null
        onUnlockPanelVisibilityChange = null
        onLeftButtonChange = null
        onRightButtonChange = null
        onManifestLoaded = null
    }

    /** The main window's rule, and a rewarded trial with days left unlocks too. */
    private fun isLocked(): Boolean {
        val info = state.info ?: return false
        val license = YoModel.licenseManager
        // Example: a premium landscape, a free licence, native landscapes not all allowed, locking
        // not disabled and no trial days left means locked; a paid licence alone unlocks it.
        return info.isPremium() && license.isFree() && !(info.isNative() && license.allNativeLandscapesAllowed()) &&
            !DebugOptions.isLandscapesLockingDisabled && !(info.isRewardedTrial && info.trialDaysCounter > 0)
    }

    private fun updateLockState() {
        val locked = isLocked()
        // Select gets !locked and Buy gets locked, so exactly one of the two buttons is on.
        onLeftButtonChange?.invoke(ButtonState(!locked, ResourceStrings.get("Select")))
        onRightButtonChange?.invoke(ButtonState(locked, ResourceStrings.get("Buy")))
        onUnlockPanelVisibilityChange?.invoke(locked)
        buildMenu()
    }

    private fun buildMenu() {
        val info = state.info
        // listOfNotNull drops items whose takeIf failed; for example, an unlocked server landscape
        // without info gives Select, Share, Open in browser and Close.
        menuState.getValue().items.setValue(listOfNotNull(
            CardMenuItem(SELECT, ResourceStrings.get("Select"), true),
            CardMenuItem(SURPRISE, ResourceStrings.get("Surprise"), true).takeIf { info != null && info.hasManifest && info.manifest.surpriseMenuUi != null },
            CardMenuItem(SHARE, ResourceStrings.get("Share"), true),
            CardMenuItem(LOCATION, ResourceStrings.get("Location")).takeIf { isBindingEnabled() },
            CardMenuItem(OPEN_IN_BROWSER, ResourceStrings.get("Open in browser")).takeIf { state.isServer },
            CardMenuItem(DELETE, ResourceStrings.get("Delete")).takeIf { !state.isServer },
            CardMenuItem(BUY, ResourceStrings.get("Buy")).takeIf { isLocked() },
            CardMenuItem(CLOSE, ResourceStrings.get("Close")),
        ))
    }

    /** A locked landscape can only be bought; an open one closes the card as the selection. */
    private fun select(vararg args: Pair<String, Any?>) {
        // The menu, the left button and the surprise items all come through here, so none of them
        // can select a locked landscape.
        if (isLocked()) {
            onShowUnlockScreen?.invoke()
            return
        }
        finishWith(Activity.RESULT_OK, "action" to "select", *args)
    }

    private fun confirm(message: String, action: () -> Unit) {
        pendingConfirm = action
        confirmDialogRequest.dispatch(DialogData(message = message))
    }

    private fun finishWith(resultCode: Int, vararg args: Pair<String, Any?>) {
        // The pairs become the result bundle; CLOSE passes none, so its bundle is empty.
        onFinish?.invoke(FinishRequest(resultCode, BundleMap(mapOf(*args))))
    }

    /**
     * Binds the landscape to the location, or gives the location back its default landscape.
     */
    private fun onBindingSelected(id: String?) {
        // The same key that LandscapeManager.findLandscapeIdForLocationId reads, for example
        // "location.home.landscape".
        val key = "location.$locationId.landscape"
        val editor = prefs.edit()
        // Removing the key makes that location fall back to the default landscape.
        if (id == NO_LOCATION) editor.remove(key) else editor.putString(key, state.landscapeId)
        editor.apply()
        isChanged = true
    }

    private val prefs get() = AppContext.getInstance().getPreferences()

    companion object {
        const val SELECT = 1
        const val SURPRISE = 2
        const val SHARE = 16
        const val DELETE = 4096
        const val OPEN_IN_BROWSER = 65536
        const val LOCATION = 1048576
        const val BUY = 16777216
        const val CLOSE = 268435456
        // Id of the "None" item; selecting it removes the binding.
        private const val NO_LOCATION = "#none"
        private const val SITE_URL = "https://landscapes.example.org/"
        /** The fragment passes the results of this request code to onLinkResult. */
        const val LINK_REQUEST_CODE = 4
    }
}
