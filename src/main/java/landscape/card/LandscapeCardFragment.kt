/*
 * Shows one landscape as a scrolling card: a RecyclerView whose ConcatAdapter stacks a header row
 * (toolbar, cover, switches, unlock, login and binding controls), the comments list, a load-more
 * footer and filler placeholder rows. Three view models drive it: LandscapeCardViewModel sends
 * dialogs, menu state, buttons, links and finish requests; CoverViewModel reports cover loading,
 * visibility and title; CommentsViewModel reports sign-in state and comments. Most header wiring
 * happens in onHeaderViewBound, which runs whenever the header adapter binds, so headerView stays
 * null before the first bind and after onDestroyView, and helpers that read it either return early
 * or throw. Sharing passes sharePending between onShareClick, the cover loading listeners and
 * onManifestLoaded until the cover and manifest are ready. Child fragments are added under string
 * tags and later found again by those same tags.
 */
package landscape.card

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import appcontext.AppContext
import platform.BuildConfig
import bundlemap.BundleMap
import cardmodel.LandscapeCoverState
import carddata.ButtonState
import carddata.CommentsLoadingStatus
import carddata.DialogData
import carddata.FinishRequest
import carddata.OpenLinkRequest
import carddata.SwitchItem
import carddata.ToastData
import cardview.BaseFooterAdapter
import cardview.BaseHeaderAdapter
import cardview.CoverFragment
import cardview.CoverShareController
import cardview.FooterViewAdapter
import cardview.HeaderViewAdapter
import cardview.PlaceholderViewAdapter
import cardview.ServerInfoFragment
import choice.ChoiceAdapter
import choice.ChoiceDialogs
import choice.SignInFlowFactory
import androidutil.BundleUtils
import androidutil.MapUtils
import androidutil.MenuIconUtils
import androidutil.ToastUtils
import ads.RewardedVideoFlow
import comments.CommentEditFragment
import comments.CommentsAdapter
import comments.CommentsFragment
import comments.ReplyFragment
import commentlist.CommentsAdapterItem
import commentsmodel.CommentItem
import commentsmodel.CommentsViewModel
import commentsmodel.SignInViewModel
import covermap.CoverMapView
import decoration.ItemDecoration
import device.DeviceInfo
import display.MenuTint
import display.ScreenDensity
import fragmentutil.FragmentUtils
import i18n.ResourceStrings
import links.ActivityLauncher
import logging.AppLogger
import menu.ChoiceDialog
import navigation.NavigationClickListener
import support.DeviceUtils
import ui.BaseCardFragment
import ui.GeoLandscapeDialog
import ui.NameDialog
import ui.SurpriseMenuItem
import unlock.UnlockNavigator
import viewmodel.CoverViewModel
import viewmodel.LandscapeCardViewModel
import viewutil.ViewUtils

import rs.core.d
import rs.core.event.createListener
import rs.core.p
import rs.lib.mp.pixi.MapSize
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import yo.ui.view.ProgressView
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch

/**
 * Fragment for a single landscape card; the layout is built in doCreateView, the header is filled
 * once the adapter binds it, and teardown is split between onDestroyView and doDestroy.
 */
class LandscapeCardFragment: BaseCardFragment() {
    /**
     * Set by requestUnlock while a rewarded video runs; paused and resumed with the fragment and
     * disposed either when the flow finishes or in onDestroyView.
     */
    private var adFlow: RewardedVideoFlow? = null
    private var dialog: AlertDialog? = null
    /**
     * True while a share waits for the cover to load or the manifest to arrive; onShareClick
     * ignores new requests while it is set, and startShare, onManifestLoaded and
     * onCoverLoadingFinished clear it.
     */
    private var sharePending = false
    private lateinit var coverShareController: CoverShareController
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var coverViewModel: CoverViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var viewModel: LandscapeCardViewModel
    private var coverMap: CoverMapView? = null
    /**
     * Non-null exactly while the binding dialog is on screen, which is how updateGeoDialog tells
     * whether the wanted visibility is already in effect.
     */
    private var geoDialog: Dialog? = null
    private lateinit var bindingProperty: PropertyView
    private lateinit var toolbar: Toolbar
    /**
     * Status bar colour captured in portrait setupToolbar before it is painted black, and put back
     * when the fragment is hidden.
     */
    private var savedStatusBarColor = 0
    /**
     * The literal is a Long above Int.MAX_VALUE, so toInt keeps the bit pattern: 0xFF000000
     * becomes -16777216, the opaque black ARGB int the window API expects.
     */
    private val blackColor = 0xFF000000.toInt()

    // Last known orientation, used to detect orientation changes
    private var orientation: Int = -1

    /**
     * Header row view from the latest bind; also cleared on an orientation change and in
     * onDestroyView, after which header lookups see null.
     */
    private var headerView: View? = null

    private lateinit var rootView: ViewGroup

    /**
     * Computed on first use rather than at construction, because computeCoverSize needs a context
     * that exists only after attach.
     */
    private val coverSize: Int by lazy { computeCoverSize() }

    init {
        setLogTag("LandscapeOrganizer::LandscapeCardFragment")
    }

    /**
     * Observer lambdas are kept in fields so that the very same instances can be checked with
     * hasObserver and later passed to removeObserver.
     */
    private val signInObserver: (Boolean?) -> Unit = { isLoggedIn ->
        onSignInStateChanged(isLoggedIn)
    }
    private val commentsListObserver: (List<CommentItem>?) -> Unit = { items ->
        onCommentsChanged(items)
    }
    private val commentsLoadingObserver: (Boolean?) -> Unit = { isLoading -> onLoadingChanged(isLoading) }

    /**
     * Cover loading listeners are fields so initCover can remove the exact instances before adding
     * them again on a later bind.
     */
    private val coverLoadingObserver = createListener { loading: Boolean ->
        onCoverLoading(loading)
    }

    private val coverLoadedObserver = createListener { loaded: Boolean ->
        onCoverLoadingFinished(loaded)
    }

    /**
     * Positive button of the confirm dialog; the dialog arguments are not needed, only the view
     * model is told.
     */
    private fun onConfirmClick(di: DialogInterface, i: Int) {
        viewModel.onConfirm()
    }

    /**
     * Inflates the same portrait layout in either orientation and builds the adapter chain in the
     * fixed order header, comments, footer, placeholder; the headerAdapter, commentsAdapter,
     * footerAdapter and placeholderAdapter getters read adapters 0 to 3 by index, so this order
     * must not change.
     */
    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutRes = R.layout.landscape_card_portrait_fragment
        p("LandscapeOrganizer::LandscapeCardFragment", "doCreateView: isPortrait=$isPortrait")
        val orientation = resources.configuration.orientation
        val validOrientation = orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE
        // Only debug builds report an orientation other than portrait or landscape; the view is
        // still built either way.
        if (BuildConfig.isDebug && !validOrientation) {
            AppLogger.logException(IllegalStateException("Unexpected orientation value $orientation"))
        }
        rootView = inflater.inflate(layoutRes, container, false) as ViewGroup
        val activity = requireActivity() as AppCompatActivity

        val replyFragment = ReplyFragment()
        val replyFragmentContainer = rootView.findViewById<ViewGroup>(R.id.reply_fragment_container)
        // commit() runs later, so attach uses the local instance instead of the tag lookup, which
        // could not yet find the fragment.
        childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commit()
        replyFragment.attach(replyFragmentContainer)

        coverShareController = CoverShareController(activity)

        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(ItemDecoration(activity))
        // Touches go through onRecyclerTouch first so a tap on the list can close an open reply
        // panel.
        recyclerView.setOnTouchListener { _, event -> onRecyclerTouch(event) }

        // Shared stable ids let the four adapters report ids in one space; isolating view types
        // stops equal view-type numbers from different adapters from sharing view holders.
        val configMergeAdapter = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
        val mergeAdapter = ConcatAdapter(configMergeAdapter.build())
        mergeAdapter.addAdapter(createHeaderAdapter())
        mergeAdapter.addAdapter(CommentsAdapter())
        // Reaching the footer's load-more point asks the comments view model for the next page.
        val loadMoreListener = object: BaseFooterAdapter.LoadMoreListener {
            override fun onLoadMore() {
                commentsViewModel.loadMore()
            }
        }
        val footerViewAdapter = FooterViewAdapter()
        footerViewAdapter.setHasStableIds(true)
        footerViewAdapter.setListener(loadMoreListener)
        mergeAdapter.addAdapter(footerViewAdapter)
        val placeholderViewAdapter = PlaceholderViewAdapter()
        placeholderViewAdapter.setHasStableIds(true)
        mergeAdapter.addAdapter(placeholderViewAdapter)
        recyclerView.adapter = mergeAdapter
        // Filler rows make the list tall enough to scroll the header off screen before comments
        // arrive: with a 1920 px display and a 96 px icon size, 1920 / 96 + 1 gives 21 rows;
        // onCommentsChanged resets the count to 0.
        if (shouldScrollToComments) {
            val itemHeight = resources.getDimensionPixelSize(R.dimen.landscape_card_icon_size)
            val itemCount = resources.displayMetrics.heightPixels / itemHeight + 1
            placeholderViewAdapter.setItemCount(itemCount)
        }
        return rootView
    }

    /**
     * Every bind of the header view calls onHeaderViewBound, including the rebinds requested from
     * onConfigurationChanged.
     */
    private fun createHeaderAdapter(): HeaderViewAdapter {
        val listener = object: BaseHeaderAdapter.BindListener {
            override fun onViewBound(view: View) {
                onHeaderViewBound(view)
            }
        }
        val adapter = HeaderViewAdapter(listener)
        adapter.setHasStableIds(true)
        return adapter
    }

    /**
     * A finger lift while the reply panel is open closes it and consumes the event; otherwise
     * false lets the RecyclerView handle scrolling as usual.
     */
    private fun onRecyclerTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && replyFragment.isOpen()) {
            replyFragment.close()
            return true
        }
        return false
    }

    private fun onSelectedItem(i: Int) {
        viewModel.onChoiceSelected(i)
    }

    /**
     * Shows or hides the cover group, then recomputes the footer, which depends on both the cover
     * and the info box.
     */
    private fun onCoverVisible(isVisible: Boolean) {
        val cover = findCoverView()
        cover?.visibility = if (isVisible) View.VISIBLE else View.GONE
        updateCoverVisibility()
    }

    private fun onInfoVisible(isVisible: Boolean) {
        val info = findInfoView()
        info?.visibility = if (isVisible) View.VISIBLE else View.GONE
        updateCoverVisibility()
    }

    /**
     * A null state throws through checkNotNull; before the header is bound only bindSwitches runs,
     * and it returns early there too. Portrait hands the state to the cover view model, while
     * landscape rebuilds the cover map.
     */
    private fun onCoverUpdated(state: LandscapeCoverState?) {
        checkNotNull(state)
        if (headerView != null) {
            if (isPortrait) {
                coverViewModel.setCoverState(state)
            } else {
                setupCoverMap()
            }
        }
        bindSwitches(state)
    }

    /**
     * The cover edge is 1.5 times the base cover size, so a base of 400 px gives 600 px, truncated
     * toward zero.
     */
    private fun computeCoverSize(): Int {
        return (ScreenDensity.getBaseCoverSize(requireContext()) * 1.5f).toInt()
    }

    private fun onSwitchChanged(index: Int, compoundButton: CompoundButton, isChecked: Boolean) {
        viewModel.onSwitchChanged(index, isChecked)
    }

    /**
     * Returns without change when the cover image or the state is missing; otherwise the previous
     * map is disposed before a new one is made, so only one map is ever held in coverMap.
     */
    private fun setupCoverMap() {
        val coverImage = findCoverImage() ?: return
        val state = viewModel.coverState().getValue() ?: return
        coverMap?.dispose()
        // The title is capped to the cover width minus side padding on both sides, for example 600
        // - 2 * 16 = 568 px.
        findTitleView()?.maxWidth = coverSize - resources.getDimensionPixelSize(R.dimen.landscape_card_side_padding) * 2

        val layoutParams = coverImage.layoutParams
        layoutParams.width = coverSize
        layoutParams.height = coverSize
        coverImage.layoutParams = layoutParams

        // Only a non-null bitmap replaces the image, centre-cropped to the square; a null result
        // leaves the current image in place.
        val onReady = createListener { bitmap: Bitmap? ->
            if (bitmap != null) {
                coverImage.scaleType = ImageView.ScaleType.CENTER_CROP
                coverImage.setImageBitmap(bitmap)
            }
        }

        val map = CoverMapView(requireContext())
        map.setSize(MapSize(coverSize.toFloat(), coverSize.toFloat()))
        map.onBitmapReady.addListener(onReady)
        map.load(state)
        coverMap = map

        // In landscape the whole cover container opens the map action instead of the cover
        // fragment's click.
        requireCoverContainer().setOnClickListener {
            viewModel.onCoverMapClick()
        }
    }

    /**
     * Throws if the header is not bound or lacks the logout button.
     */
    private fun getLogoutButton(): Button {
        return checkNotNull(headerView?.findViewById<Button>(R.id.logout_button))
    }

    /**
     * Portrait-only devices and TVs count as portrait whatever the current configuration says;
     * otherwise the application context's orientation decides.
     */
    private val isPortrait: Boolean
        get() = DeviceInfo.isPortraitOnly() || DeviceInfo.isTv() ||
                AppContext.getInstance().getContext().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Any comment list update removes the filler rows, and the login button is shown only when
     * login is built in and the user is not signed in.
     */
    private fun onCommentsChanged(items: List<CommentItem>?) {
        if (BuildConfig.isLoginEnabled && !commentsViewModel.isSignedIn().getValue()) {
            ViewUtils.setVisibleOrInvisible(loginButton, true)
        }
        placeholderAdapter.setItemCount(0)
    }

    /**
     * Index 2 matches the footer's position in the chain built in doCreateView.
     */
    private val footerAdapter: FooterViewAdapter
        get() = concatAdapter.adapters[2] as FooterViewAdapter

    private val headerAdapter: HeaderViewAdapter
        get() = concatAdapter.adapters[0] as HeaderViewAdapter

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    /**
     * RecyclerView throws if adapter contents change while it computes a layout, so in that case
     * the update is posted to run after the layout pass.
     */
    private fun onCommentText(text: String?) {
        if (recyclerView.isComputingLayout) {
            recyclerView.post { footerAdapter.setText(text) }
        } else {
            footerAdapter.setText(text)
        }
    }

    /**
     * Runs on every header bind; it records the view first, then returns early when no cover state
     * exists yet, leaving the rest of the header unconfigured until the next bind.
     */
    private fun onHeaderViewBound(view: View) {
        p("LandscapeOrganizer::LandscapeCardFragment", "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        headerView = view
        val state = viewModel.coverState().getValue() ?: return

        // Invisible rather than gone, so the banner keeps its space when commenting is off or
        // unsupported.
        ViewUtils.setVisibleOrInvisible(requireBannerView(), state.isCommentingEnabled() && DeviceUtils.isCommentingSupported())

        setupToolbar()

        initCover(view)
        setTitle(viewModel.title)
        bindSwitches(viewModel.coverState().getValue())
        invalidateMenu()

        // Both buttons are labelled and hidden here; onSignInStateChanged below then shows exactly
        // one of them.
        getLogoutButton().text = ResourceStrings.get("Logout")
        getLogoutButton().setOnClickListener(this::onLogoutClick)

        loginButton.text = ResourceStrings.get("Login")
        loginButton.setOnClickListener(this::onLoginClick)
        ViewUtils.setVisibleOrInvisible(loginButton, false)
        ViewUtils.setVisibleOrGone(getLogoutButton(), false)
        // The scroll needs the banner's final top position, so it waits for the banner's next
        // layout.
        if (shouldScrollToComments) {
            ViewUtils.doOnNextLayout(requireBannerView()) {
                scrollToHeader()
            }
        }
        commentsViewModel.setOnRequestName { initialValue -> showNameDialog(initialValue) }
        // The guard prevents a second registration of the same observer when the header is bound
        // again.
        if (!commentsViewModel.isSignedIn().hasObserver(signInObserver)) {
            commentsViewModel.isSignedIn().observe(signInObserver)
        }
        // The observer hears only changes, so the header starts from the state held now.
        onSignInStateChanged(commentsViewModel.isSignedIn().getValue())
        commentsViewModel.setOnReply { position, item ->
            onReplyRequested(position, item)
        }
        // These two observers are removed in onDestroyView only when headerView is still set at
        // that point.
        commentsViewModel.isBusy().observe(commentsLoadingObserver)
        commentsViewModel.comments().observe(commentsListObserver)
        signInViewModel.setOnBusyChange { isBusy -> onLoginVisibilityChange(isBusy) }
        // bindingProperty is a lateinit field first assigned here, so bindPropertyView,
        // onLockStateChanged and updateSelectedSummary need a bound header.
        bindingProperty = view.findViewById(R.id.property)
        if (viewModel.isBindingEnabled()) {
            bindPropertyView()
        }

        // Adds the server info panel only when the view model enables it.
        addServerInfoView(view)

        // The comment editor goes into the banner only under the same condition that made the
        // banner visible above.
        if (state.isCommentingEnabled() && DeviceUtils.isCommentingSupported()) {
            commentEditFragment.attach(requireBannerView())
        }

        maybeSetupComments()

        // The view model hears about the bind last, after all header views are in place.
        viewModel.onHeaderViewBound()
    }

    /**
     * Scrolls to the header row with a negative offset equal to the banner's top, so the banner
     * lands at the top of the list; a banner top of 800 px puts the header at -800.
     */
    private fun scrollToHeader() {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(0, -requireBannerView().top)
    }

    private fun requireBannerView(): View = checkNotNull(headerView?.findViewById<View>(R.id.banner_view))

    /**
     * Comments are wired only for a known state that allows commenting on a device that supports
     * it.
     */
    private fun maybeSetupComments() {
        val state = viewModel.coverState().getValue() ?: return
        if (state.isCommentingEnabled() && DeviceUtils.isCommentingSupported()) {
            setupComments()
        }
    }

    private fun findCoverImage(): ImageView? {
        return requireCoverContainer().findViewById(R.id.cover_image_view)
    }

    /**
     * Throws if the header is not bound or has no cover container.
     */
    private fun requireCoverContainer(): View {
        return checkNotNull(headerView?.findViewById<View>(R.id.cover_container))
    }

    // The footer is shown when either the cover or the info box is visible
    private fun updateCoverVisibility() {
        // Nothing to update before the header is bound.
        val footer = findFooterView() ?: return

        val coverView = findCoverView()
        // Cover visible wins outright; otherwise the footer follows the info box, so a gone cover
        // with a visible info box still shows the footer.
        val isVisible =
                if (coverView != null && coverView.visibility == View.VISIBLE) true
                else {
                    val infoView = findInfoView()
                    infoView != null && infoView.visibility == View.VISIBLE
                }
        footer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun findFooterView() = headerView?.findViewById<ViewGroup>(R.id.footer)

    private fun findInfoView() = headerView?.findViewById<View>(R.id.info_box)

    /**
     * Shows exactly one of logout and login; a null value throws.
     */
    private fun onSignInStateChanged(isLoggedIn: Boolean?) {
        checkNotNull(isLoggedIn)
        ViewUtils.setVisibleOrGone(getLogoutButton(), isLoggedIn)
        ViewUtils.setVisibleOrGone(loginButton, !isLoggedIn)
    }

    /**
     * Each tag getter finds the child fragment by its tag and fails if no fragment with that tag
     * has been added yet.
     */
    private val commentEditFragment get():CommentEditFragment {
        return childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment
    }

    private val commentsFragment get():CommentsFragment {
        return childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
    }

    private val replyFragment get():ReplyFragment {
        return childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment
    }

    private val serverInfoFragment get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment

    /**
     * The panel is inflated with the fragment root only for layout parameters, not attached to it,
     * then added to the organizer layout inside the header.
     */
    private fun addServerInfoView(view: View) {
        if (!viewModel.isServerInfoEnabled()) return
        val inflater = ViewUtils.getLayoutInflater(view)
        val infoContainer = inflater.inflate(R.layout.server_info_view, this.view as ViewGroup, false) as ViewGroup
        view.findViewById<ViewGroup>(R.id.landscape_organizer_layout).addView(infoContainer)
        serverInfoFragment.attach(infoContainer)
    }

    /**
     * Throws if the RecyclerView has no adapter; the index getters below all go through this.
     */
    private val concatAdapter
        get() = checkNotNull(recyclerView.adapter) as ConcatAdapter

    private val commentsAdapter: CommentsAdapter
        get() = concatAdapter.adapters[1] as CommentsAdapter

    private val placeholderAdapter get() = concatAdapter.adapters[3] as PlaceholderViewAdapter

    /**
     * When the comment's view holder exists the item is aligned right away; when it is off screen
     * the list first waits for a layout, then scrolls it into view before aligning.
     */
    private fun scrollThenRun(position: Int, onReady: () -> Unit) {
        val adapter = commentsAdapter
        val item = adapter.getItem(position) as CommentsAdapterItem
        if (item.getViewHolder() == null) {
            ViewUtils.doOnNextLayout(recyclerView) {
                scrollAndRunOnLayout(position, onReady)
            }
            return
        }
        scrollItemToBottom(position)
        onReady()
    }

    /**
     * The +1 skips the header row that comes before comment positions in the combined list; a
     * second layout wait lets the item get a view holder before it is measured.
     */
    private fun scrollAndRunOnLayout(position: Int, onReady: () -> Unit) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(position + 1, 0)
        ViewUtils.doOnNextLayout(recyclerView) {
            runAfterScroll(position, onReady)
        }
    }

    private fun runAfterScroll(position: Int, onReady: () -> Unit) {
        scrollItemToBottom(position)
        onReady()
    }

    /**
     * The offset puts the item's bottom one margin above the list bottom: a 1600 px list, a 300 px
     * item and a 16 px margin give 1600 - 300 - 16 = 1284. Without a view holder, or when the item
     * is taller than the space, the offset is not positive and nothing scrolls.
     */
    private fun scrollItemToBottom(position: Int) {
        val adapter = commentsAdapter
        val item = adapter.getItem(position) as CommentsAdapterItem
        p("LandscapeOrganizer::LandscapeCardFragment", "scrollItemToTheBottom: scroll to item ${item.getKey()}")
        val itemViewHolder = item.getViewHolder()
        val scrollBy: Int =
            if (itemViewHolder != null) recyclerView.height - itemViewHolder.itemView.height - resources.getDimensionPixelSize(R.dimen.landscape_organizer_margin)
            else 0
        if (scrollBy > 0) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(position + 1, scrollBy)
        }
    }

    /**
     * A null id or an id with no match clears the summary.
     */
    private fun updateSelectedSummary(selectedId: String?) {
        val item = viewModel.bindingDialogModel().items.firstOrNull { it.id == selectedId }
        bindingProperty.summary = item?.summary
    }

    /**
     * Rebuilds the switches from scratch each time; i is the position in the full settings list,
     * so entries that are not SwitchItem are skipped but still use up an index, which is what
     * onSwitchChanged passes on.
     */
    private fun bindSwitches(state: LandscapeCoverState?) {
        checkNotNull(state)
        val header = headerView ?: return

        val switchContainer = header.findViewById<ViewGroup>(R.id.switch_container) ?: return
        val settings = viewModel.switchItems()
        // An empty list hides the container and leaves any old switches in it.
        if (settings.isEmpty()) {
            ViewUtils.setVisibleOrGone(switchContainer, false)
            return
        }
        ViewUtils.setVisibleOrGone(switchContainer, true)
        switchContainer.removeAllViews()
        settings.forEachIndexed { i, item ->
            if (item is SwitchItem) {
                val switchView = YoSwitch(requireContext())
                switchView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                switchView.summary = null
                switchView.setText(item.text)
                switchView.isChecked = item.isChecked()
                switchView.setOnCheckedChangeListener { compoundButton, isChecked -> onSwitchChanged(i, compoundButton, isChecked) }
                switchContainer.addView(switchView)
            }
        }
    }

    private fun onLogoutClick(view: View) {
        commentsViewModel.logout()
    }

    private fun onLoginClick(view: View) {
        signInViewModel.signIn()
    }

    /**
     * Padding, title, visibility, summary and click are all reapplied, so repeated calls reflect
     * the current binding model.
     */
    private fun bindPropertyView() {
        val topBottomPadding = resources.getDimensionPixelSize(R.dimen.landscape_card_side_padding)
        bindingProperty.setTopBottomPadding(topBottomPadding)
        bindingProperty.title = viewModel.bindingDialogModel().title
        ViewUtils.setVisibleOrGone(bindingProperty, viewModel.isBindingEnabled())
        val item = viewModel.bindingDialogModel().findSelectedItem()
        bindingProperty.summary = item.summary
        bindingProperty.setOnClickListener(this::onPropertyClick)
    }

    /** The menu and the location property follow the lock state. */
    private fun onLockStateChanged() {
        // bindPropertyView needs the lateinit bindingProperty, which exists only after the header
        // is bound.
        if (headerView == null) return
        invalidateMenu()
        bindPropertyView()
    }

    /**
     * Setting show to true makes the observer in onViewCreated open the dialog through
     * updateGeoDialog.
     */
    private fun onPropertyClick(view: View) {
        viewModel.bindingDialogModel().show.setValue(true)
    }

    private fun initCover(view: View) {
        // The loading listeners are removed here because showCoverFragment, or the landscape
        // branch, adds them again. This keeps a single registration across repeated binds.
        coverViewModel.isLoading().removeListener(coverLoadingObserver)
        coverViewModel.isLoaded().removeListener(coverLoadedObserver)
        // The map is disposed on both branches; the landscape branch makes a fresh one in
        // setupCoverMap.
        coverMap?.dispose()
        if (isPortrait) {
            showCoverFragment(view as ViewGroup)
        } else {
            setupCoverMap()
            coverViewModel.isLoading().addListener(coverLoadingObserver)
            coverViewModel.isLoaded().addListener(coverLoadedObserver)
        }
    }

    /**
     * The banner follows the reply panel's visibility, and the comments fragment receives the list
     * and the adapter it fills.
     */
    private fun setupComments() {
        replyFragment.setOnVisibilityChange { visible ->
            ViewUtils.setVisibleOrInvisible(requireBannerView(), visible)
        }
        commentsFragment.attach(recyclerView, commentsAdapter)
    }

    /**
     * Makes the header toolbar the activity's action bar; in portrait it also tints the toolbar
     * and saves the status bar colour before painting it black, which onHiddenChanged undoes.
     */
    private fun setupToolbar() {
        val header = headerView ?: return
        val activity = requireActivity() as AppCompatActivity

        val toolbar = header.findViewById<Toolbar>(R.id.app_bar_layout)
        this.toolbar = toolbar
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(NavigationClickListener(activity))

        val isPortrait = isPortrait
        if (isPortrait) {
            val toolbarColor = ContextCompat.getColor(activity, R.color.accent)
            toolbar.setBackgroundColor(toolbarColor)
            tintToolbarChildren()
        }
        if (isPortrait) {
            savedStatusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = blackColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Every direct toolbar child gets the same background colour; needs the toolbar field set by
     * setupToolbar.
     */
    private fun tintToolbarChildren() {
        val activity = requireActivity()
        for (i in 0 until toolbar.childCount) {
            val button = toolbar.getChildAt(i)
            val color = ContextCompat.getColor(activity, R.color.action_bar_button_background)
            button.setBackgroundColor(color)
        }
    }

    /**
     * Removes the previous cover fragment by tag first so repeated binds do not stack fragments;
     * if there is no state it returns after that removal.
     */
    private fun showCoverFragment(frame: ViewGroup) {
        val fm = childFragmentManager
        FragmentUtils.removeByTag(fm, "CoverFragment")
        val state = viewModel.coverState().getValue() ?: return
        val coverFragment = CoverFragment.newInstance(state)
        childFragmentManager.beginTransaction().add(coverFragment, "CoverFragment").commit()

        // The cover item is inflated without attaching, added into the stub, and handed to the new
        // fragment through attach.
        val coverItem = ViewUtils.getLayoutInflater(frame).inflate(R.layout.landscape_cover_view_stub, frame, false)
        frame.findViewById<ViewGroup>(R.id.cover_stub).addView(coverItem)
        frame.setOnClickListener {
            onCoverClicked()
        }

        coverFragment.attach(coverItem)
        coverViewModel.isLoading().addListener(coverLoadingObserver)
        coverViewModel.isLoaded().addListener(coverLoadedObserver)
    }

    private fun onCoverClicked() {
        viewModel.onCoverClick()
    }

    /**
     * An empty or null title hides the title view; the click always goes to the cover view model.
     */
    private fun onCoverTitleChanged(text: String?) {
        findTitleView()?.let { ViewUtils.setVisibleOrGone(it, !text.isNullOrEmpty()) }
        findTitleView()?.text = text
        findTitleView()?.setOnClickListener {
            coverViewModel.onTitleClick()
        }
    }

    /**
     * Hiding puts back the saved status bar colour and releases any orientation lock; showing
     * again in portrait restores the black bar.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = isPortrait
        if (hidden) {
            activity.window.statusBarColor = savedStatusBarColor
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else if (isPortrait) {
            activity.window.statusBarColor = blackColor
        }
    }

    /**
     * The starting orientation is stored for onConfigurationChanged to compare against. The card,
     * comments and cover view models are scoped to this fragment, while SignInViewModel is scoped
     * to the activity and so is shared by that activity's fragments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
        viewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel::class.java)
        viewModel.confirmDialogRequest().observe { showConfirmDialog(it) }
        viewModel.setOnProgressChange { onCoverProgress(it) }
        viewModel.setOnFinish { onFinishRequest(it) }
        viewModel.setOnToast { onToastMessage(it) }
        viewModel.choiceDialogRequest().observe { showChoiceDialog(it) }
        viewModel.setOnShowUnlockScreen { showUnlockScreen() }
        val activity = requireActivity()
        commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProviders.of(this).get(CoverViewModel::class.java)
        coverViewModel.titleText.observe { onCoverTitleChanged(it) }
        coverViewModel.coverVisible.observe { onCoverVisible(it) }
        coverViewModel.infoVisible.observe { onInfoVisible(it) }
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
        setHasMenu(true)
        viewModel.setOnOpenLink { onLinkOpen(it) }
    }

    /**
     * TVs get no menu. Primary items always show as icons with colour -1 passed, other items go to
     * the overflow with the text icon colour; all use order 1, so they keep insertion order.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DeviceInfo.isTv()) return
        menu.clear()
        val menuState = viewModel.menuState().getValue()
        val activity = requireActivity()
        var list = menuState.items.get().filter { it.isPrimary }
        for (item in list) {
            val menuItem = menu.add(Menu.NONE, item.id, 1, item.title)
            menuItem.icon = MenuIconUtils.createIcon(activity, ChoiceDialog.getIconRes(item.id), -1)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        list = menuState.items.get().filter { !it.isPrimary }
        for (item in list) {
            val menuItem = menu.add(Menu.NONE, item.id, 1, item.title)
            menuItem.icon = MenuIconUtils.createIcon(activity, ChoiceDialog.getIconRes(item.id), ContextCompat.getColor(requireContext(), R.color.text_icon_color))
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        MenuTint.tintMenu(menu)
        tintToolbarChildren()
    }

    /**
     * Only share and the surprise menu are handled here; the other known ids go to the view model,
     * and anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            LandscapeCardViewModel.SELECT, LandscapeCardViewModel.DELETE, LandscapeCardViewModel.OPEN_IN_BROWSER,
            LandscapeCardViewModel.LOCATION, LandscapeCardViewModel.BUY, LandscapeCardViewModel.CLOSE -> {
                viewModel.onMenuItemSelected(item.itemId)
                return true
            }
            LandscapeCardViewModel.SURPRISE -> {
                showSurpriseMenu()
                return true
            }
            LandscapeCardViewModel.SHARE -> {
                onShareClick()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns silently if the state, info, manifest or surprise menu is missing; dialog rows are
     * built in the order of menuItems so the chosen index maps straight back.
     */
    private fun showSurpriseMenu() {
        val items = mutableListOf<SurpriseMenuItem>()
        val landscapeState = viewModel.coverState().getValue() ?: return
        val landscapeInfo = landscapeState.info ?: return

        val manifest = landscapeInfo.manifest ?: return
        val menu = manifest.surpriseMenuUi ?: return
        val menuItems = menu.children
        for (item in menuItems) {
            val menuItem = SurpriseMenuItem(item.id, null, ResourceStrings.get(item.label))
            menuItem.emoji = item.emoji
            items.add(menuItem)
        }
        val activity = requireActivity()
        ChoiceDialogs.create(activity, ChoiceAdapter(activity, items)) { onSurpriseItemSelected(menuItems, it) }.show()
    }

    /**
     * index is a position in the list shown by showSurpriseMenu.
     */
    private fun onSurpriseItemSelected(menuItems: List<LandscapeSurpriseMenuItem>, index: Int) {
        val id = menuItems[index].id
        viewModel.onSurpriseItemSelected(id)
    }

    /**
     * The ad model follows the fragment's pause and resume while a rewarded video flow exists.
     */
    override fun onPause() {
        super.onPause()
        adFlow?.getModel()?.pause()
    }

    override fun onResume() {
        super.onResume()
        adFlow?.getModel()?.resume()
    }

    override fun onStart() {
        super.onStart()
        viewModel.onStart()
    }

    /**
     * Non-OK results return before super is called; on OK the intent must be non-null and is
     * parsed before the request code is checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        val result = ActivityLauncher.parseResult(checkNotNull(data))
        if (requestCode == LandscapeCardViewModel.LINK_REQUEST_CODE) {
            viewModel.onLinkResult(result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun onLoginVisibilityChange(isBusy: Boolean) {
        getLogoutButton().isEnabled = !isBusy
    }

    /**
     * An orientation change outside the dialog activity clears headerView, and the header is
     * always rebound, so onHeaderViewBound sets up toolbar, cover and controls again for the
     * current orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val orientationChanged = orientation != newConfig.orientation
        p("LandscapeOrganizer::LandscapeCardFragment", "onConfigurationChanged: isPortrait=${isPortrait}, orientationChanged=$orientationChanged")
        val isDialog = requireActivity() is LandscapeCardDialogActivity
        if (orientationChanged && !isDialog) {
            // Forgetting the header view makes the header get bound again
            headerView = null
        }
        orientation = newConfig.orientation

        headerAdapter.rebind()
    }

    /**
     * Observers and callbacks are registered on every view creation, and the view model gets the
     * arguments as a map. Child fragments are added only on first creation; after recreation the
     * FragmentManager restores them under the same tags.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.coverState().observe(::onCoverUpdated)
        viewModel.setOnUnlockPanelVisibilityChange {
            setSignInVisible(it)
            onLockStateChanged()
        }
        viewModel.setOnLeftButtonChange { bindLeftButton(it) }
        viewModel.setOnRightButtonChange { bindRightButton(it) }
        viewModel.setOnManifestLoaded { onManifestLoaded(it) }
        val paramsBundle = requireArguments()
        val bundleMap = BundleMap(BundleUtils.toMap(paramsBundle))
        viewModel.setParams(bundleMap)
        viewModel.bindingDialogModel().show.observe(::updateGeoDialog)
        viewModel.bindingDialogModel().selectedId.observe(::updateSelectedSummary)

        // Without a cover state no child fragments are added.
        val coverState = viewModel.coverState().getValue() ?: return

        if (savedInstanceState != null) return

        val serverInfoFragment = ServerInfoFragment.newInstance(coverState)
        childFragmentManager.beginTransaction().add(serverInfoFragment, "ServerInfoFragment").commit()

        val commentsFragment = CommentsFragment.newInstance(coverState.shortId, commentHex)
        childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commit()
        commentsFragment.setOnLoadingStatus { status -> onCommentLoadingStatus(status) }
        commentsFragment.setOnFooterText { text -> onCommentText(text) }
        val commentEditFragment = CommentEditFragment()
        childFragmentManager.beginTransaction().add(commentEditFragment, "CommentEditFragment").commit()
    }

    /**
     * A pending share consumes this event: success shares and failure shows the error toast.
     * Otherwise the menu and cover title are refreshed from the current state.
     */
    private fun onManifestLoaded(loaded: Boolean) {
        if (sharePending) {
            p("LandscapeOrganizer::LandscapeCardFragment", "onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (loaded) {
                startShare()
            } else {
                showToast()
            }
            return
        }
        val state = viewModel.coverState().getValue() ?: return
        invalidateMenu()
        coverViewModel.updateTitle(state)
    }

    /**
     * Same layout guard as onCommentText, for the footer's loading status.
     */
    private fun onCommentLoadingStatus(status: CommentsLoadingStatus) {
        if (recyclerView.isComputingLayout) {
            d("LandscapeOrganizer::LandscapeCardFragment", "onCommentLoadingStatusChange: isComputingLayout=${recyclerView.isComputingLayout}")
            recyclerView.post { footerAdapter.setLoadingStatus(status) }
        } else {
            footerAdapter.setLoadingStatus(status)
        }
    }

    /**
     * The lateinit check avoids an access exception when commentsViewModel was never assigned.
     */
    override fun doDestroy() {
        coverViewModel.isLoading().removeAllListeners()
        coverViewModel.isLoaded().removeAllListeners()
        if (::commentsViewModel.isInitialized) {
            commentsViewModel.isSignedIn().removeObserver(signInObserver)
        }
        super.doDestroy()
    }

    /**
     * The view model can consume back presses before the default handling.
     */
    override fun doBackPressed(): Boolean {
        if (viewModel.onBackPressed()) {
            return true
        }
        return super.doBackPressed()
    }

    /**
     * Releases dialogs, the share controller, the cover map, sign-in, observers and the ad flow,
     * then disposes the view model and forgets the header.
     */
    override fun onDestroyView() {
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
        geoDialog?.dismiss()
        coverShareController.dispose()
        coverMap?.let {
            it.dispose()
            coverMap = null
        }
        if (BuildConfig.isLoginEnabled) {
            signInViewModel.dispose()
        }
        if (headerView != null) {
            commentsViewModel.isBusy().removeObserver(commentsLoadingObserver)
            commentsViewModel.comments().removeObserver(commentsListObserver)
        }
        adFlow?.dispose()
        adFlow = null
        viewModel.bindingDialogModel().show.removeObserver(::updateGeoDialog)
        viewModel.bindingDialogModel().selectedId.removeObserver(::updateSelectedSummary)
        viewModel.coverState().removeObserver(::onCoverUpdated)

        viewModel.dispose()

        headerView = null
        super.onDestroyView()
    }

    /**
     * (geoDialog != null) == visible means the wanted state is already in effect, for example a
     * shown dialog and visible true. Dismissing calls onGeoDialogDismissed, which sets show to
     * false; that re-enters here with no dialog and returns at the check.
     */
    private fun updateGeoDialog(visible: Boolean?) {
        checkNotNull(visible)
        val geoDialog = geoDialog
        if ((geoDialog != null) == visible) return
        if (visible) {
            val model = viewModel.bindingDialogModel()
            val activity = requireActivity()
            val form = GeoLandscapeDialog(model, activity)
            form.dismissOnSelect = true
            val newDialog = form.create()
            newDialog.setOnDismissListener { onGeoDialogDismissed(it) }
            newDialog.show()
            this.geoDialog = newDialog
        } else {
            geoDialog?.dismiss()
        }
    }

    /**
     * Keeps the model in step when the user dismisses the dialog directly.
     */
    private fun onGeoDialogDismissed(it: DialogInterface?) {
        geoDialog = null
        viewModel.bindingDialogModel().show.setValue(false)
    }

    /**
     * Content-URL and local landscapes share through a sign-in share task. Otherwise the share
     * waits while the cover is loading, requests the cover when it is not loaded, or requests the
     * manifest when it is missing, and starts at once only when none of these apply.
     */
    private fun onShareClick() {
        p("LandscapeOrganizer::LandscapeCardFragment", "onShareClick")
        // A second share request while one is pending is ignored.
        if (sharePending) return
        val landscapeState = checkNotNull(viewModel.coverState().getValue())
        if (LandscapeInfo.isContentUrl(landscapeState.landscapeId) || LandscapeInfo.isLocal(landscapeState.landscapeId)) {
            ViewUtils.setVisibleOrGone(progressView, true)
            val flow = SignInFlowFactory.createShareTask(landscapeInfo)
            flow.onFinishSignal.once {
                ViewUtils.setVisibleOrGone(progressView, false)
                val intent = flow.resultIntent ?: return@once
                startActivityForResult(intent, 11)
            }
            flow.start()
            return
        }
        val isLoading = coverViewModel.isLoading().getValue()
        val isLoaded = coverViewModel.isLoaded().getValue()
        p("LandscapeOrganizer::LandscapeCardFragment", "onShareClick: isLoading=$isLoading isLoaded=$isLoaded")
        if (coverViewModel.isLoading().getValue()) {
            sharePending = true
        } else if (!coverViewModel.isLoaded().getValue()) {
            sharePending = true
            coverViewModel.setCoverState(landscapeState)
        } else {
            val landscapeInfo = landscapeState.info ?: throw IllegalStateException("Required value was null.")
            if (!landscapeInfo.hasManifest) {
                sharePending = true
                requestManifest()
            }
        }
        // Any waiting case shows progress and returns; a later listener or onManifestLoaded
        // resumes the share.
        if (sharePending) {
            ViewUtils.setVisibleOrGone(progressView, true)
            return
        }
        startShare()
    }

    private fun onLinkOpen(it: OpenLinkRequest) {
        openLandscapeLink(it)
    }

    /**
     * The flag is set here too so the manifest result is treated as part of the share.
     */
    private fun requestManifest() {
        sharePending = true
        viewModel.loadManifest()
    }

    /**
     * Handlers are set again on each share, then the controller receives the current state; no
     * state means no share.
     */
    private fun startShare() {
        p("LandscapeOrganizer::LandscapeCardFragment", "startShare")
        sharePending = false
        coverShareController.onError = { message -> onShareError(message) }
        coverShareController.onProgress = { isLoading -> onShareProgress(isLoading) }
        coverShareController.onIntentReady = { intent -> onIntentStart(intent) }
        val landscapeState = viewModel.coverState().getValue() ?: return
        coverShareController.share(landscapeState)
    }

    private fun onShareError(message: String?) {
        showToast(message)
    }

    private fun onShareProgress(isLoading: Boolean) {
        ViewUtils.setVisibleOrGone(progressView, isLoading)
    }

    private fun onIntentStart(intent: Intent) {
        startActivityForResult(intent, 11)
    }

    /**
     * Throws if the state or its info is null.
     */
    private val landscapeInfo: LandscapeInfo
        get() {
            return checkNotNull(viewModel.coverState().getValue()?.info)
        }

    /**
     * Yes goes to the view model; No runs onNegativeClick.
     */
    private fun showConfirmDialog(data: DialogData) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(data.message)
        builder.setPositiveButton(ResourceStrings.get("Yes")) { di, i -> onConfirmClick(di, i) }
        builder.setNegativeButton(ResourceStrings.get("No")) { di, i -> onNegativeClick(di, i) }
        builder.create().show()
    }

    private fun onNameEntered(it: String) {
        commentsViewModel.setUserName(it)
    }

    /**
     * Cancel and a confirmed name are both passed on to the comments view model.
     */
    private fun showNameDialog(initialValue: String) {
        val activity = requireActivity()
        val dialog = NameDialog(activity)
        dialog.onCancel = { onNameCancel() }
        dialog.onNameEntered = { onNameEntered(it) }
        dialog.create(ResourceStrings.get("Enter your name"), ResourceStrings.get("Name"), initialValue, 16).show()
    }

    /**
     * When the license manager flag isTemporaryUnlimitedRu is set, the dialog replaces the unlock
     * screen; otherwise TVs and other devices get separate unlock screens.
     */
    private fun showUnlockScreen() {
        if (YoModel.licenseManager.isTemporaryUnlimitedRu) {
            showUnlockDialog()
            return
        }
        p("LandscapeOrganizer::LandscapeCardFragment", "showUnlockScreen")
        if (DeviceInfo.isTv()) {
            val activity = requireActivity()
            UnlockNavigator.openTvUnlock(activity)
        } else {
            val activity = requireActivity()
            UnlockNavigator.openUnlock(activity, 1, -1)
        }
    }

    /**
     * Shows a fixed message with bold parts; its positive button reports the same rewarded-video
     * result that requestUnlock reports when no video is played.
     */
    private fun showUnlockDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        val message = buildSpannedString {
            bold { append("Внимание.") }
            append(" Сейчас невозможно оплатить подписку. ")
            append("Поэтому мы решили ВРЕМЕННО открыть доступ к пейзажам бесплатно.\n")
            bold { append("ВРЕМЕННО.") }
            append(" Пока возможность оплаты не вернется.\n")
        }
        builder.setMessage(message)
        builder.setTitle("ВРЕМЕННО")
        builder.setNegativeButton(ResourceStrings.get("Cancel"), null)
        builder.setPositiveButton("Разблокировать пейзаж") { di, i -> onUnlockConfirm(di, i) }
        val unlockDialog = builder.create()
        unlockDialog.show()
    }

    private fun onUnlockConfirm(di: DialogInterface, i: Int) {
        viewModel.onRewardedVideoResult(RewardedVideoResult(1))
    }

    private fun onNameCancel() {
        commentsViewModel.onNameCancelled()
    }

    private fun onNegativeClick(di: DialogInterface, i: Int) {
    }

    /**
     * A hidden state returns right after hiding, so the old text and listener stay until the next
     * visible state.
     */
    private fun bindLeftButton(buttonState: ButtonState) {
        val header = headerView ?: return
        val leftButton = header.findViewById<MaterialButton>(R.id.left_button) ?: return
        ViewUtils.setVisibleOrGone(leftButton, buttonState.isVisible)
        if (!buttonState.isVisible) return
        leftButton.icon = null
        leftButton.text = buttonState.text
        leftButton.setOnClickListener(this::onLeftButtonClick)
    }

    private fun onLeftButtonClick(view: View) {
        viewModel.onLeftButtonClick()
    }

    /**
     * Same pattern as bindLeftButton, but with a fixed money icon.
     */
    private fun bindRightButton(buttonState: ButtonState) {
        val header = headerView ?: return
        val view = header.findViewById<MaterialButton>(R.id.right_button) ?: return
        ViewUtils.setVisibleOrGone(view, buttonState.isVisible)
        if (!buttonState.isVisible) return
        view.text = buttonState.text
        view.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_money_24dp)
        view.setOnClickListener(this::onRightButtonClick)
    }

    private fun onRightButtonClick(view: View) {
        viewModel.onRightButtonClick()
    }

    /**
     * The reply title names the comment's author; the panel opens only after the comment is
     * aligned.
     */
    private fun onReplyRequested(position: Int, item: CommentItem) {
        val title = ResourceStrings.format("Reply to {0}", item.author.name)
        scrollThenRun(position) { onReplyPosted(item, title, position) }
    }

    /**
     * The layout callback is registered before the panel opens, so the next layout re-aligns the
     * comment with the list's new height.
     */
    private fun onReplyPosted(item: CommentItem, title: String, position: Int) {
        ViewUtils.doOnNextLayout(recyclerView) { onLayoutReady(position) }
        replyFragment.open(item, title)
    }

    private fun onLayoutReady(position: Int) {
        val recyclerView = recyclerView
        val height = recyclerView.height
        p("LandscapeOrganizer::LandscapeCardFragment", "onGlobalLayout: $recyclerView $height")
        scrollItemToBottom(position)
    }

    private fun hideProgressView() {
        ViewUtils.setVisibleOrGone(progressView, false)
    }

    /**
     * Padding and the forum frame follow visible; texts, icon, click and width are set only when
     * it is shown.
     */
    private fun setSignInVisible(visible: Boolean) {
        val header = headerView ?: return
        val padding: View = header.findViewById(R.id.login_guide_padding)
        ViewUtils.setVisibleOrGone(padding, visible)
        val forum = header.findViewById<ViewGroup>(R.id.forum_frame)
        forum.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return

        val line1Text = header.findViewById<TextView>(R.id.line1)
        line1Text.text = ResourceStrings.getUnlockMessage(LandscapeInfo.TRIAL_DAYS)

        val unlockButton = header.findViewById<MaterialButton>(R.id.unlock_button)
        unlockButton.text = ResourceStrings.getUnlockButtonText()
        unlockButton.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_unlock_24dp)
        unlockButton.setOnClickListener(this::onUnlockButtonClick)
        adjustUnlockButtonWidth(unlockButton)
    }

    // In landscape the button takes a part of the width left of the cover
    private fun adjustUnlockButtonWidth(view: View) {
        // Only landscape adjusts; a 1920 px window and a 600 px cover leave 1320 px, and 60% of
        // that gives a 792 px button.
        if (!isPortrait) {
            val freeWidth = requireActivity().window.decorView.width - coverSize
            val layoutParams = view.layoutParams
            layoutParams.width = (freeWidth * 0.6f).toInt()
            view.layoutParams = layoutParams
        }
    }

    private fun onUnlockButtonClick(view: View) {
        requestUnlock()
    }

    /**
     * Unlocks the landscape with a rewarded video, or right away when ads can't be requested.
     */
    private fun requestUnlock() {
        val activity = requireActivity()
        // The build flag and an ad state that cannot request ads both report a result at once
        // without a video.
        if (BuildConfig.skipRewardedVideo) {
            viewModel.onRewardedVideoResult(RewardedVideoResult(1))
            return
        }
        if (!YoModel.ad.canRequestAds) {
            viewModel.onRewardedVideoResult(RewardedVideoResult(1))
            return
        }
        // Held in adFlow so lifecycle callbacks can pause, resume or dispose it; the finish
        // listener disposes it and clears the field.
        adFlow = RewardedVideoFlow(activity).apply {
            getModel().onFinish.addListener(createListener { _: Any? -> onRewardFinished(this) })
            start()
        }
    }

    private fun onRewardFinished(flow: RewardedVideoFlow) {
        flow.dispose()
        adFlow = null
    }

    /**
     * Looked up from the root view on each access.
     */
    private val progressView: ProgressView
        get() {
            return rootView.findViewById(R.id.progress_view)
        }

    private val loginButton get(): Button  {
        return checkNotNull(headerView?.findViewById<Button>(R.id.login_button))
    }

    /**
     * getBoolean gives false for a missing key; only missing arguments throw.
     */
    private val shouldScrollToComments: Boolean
        get() {
            return checkNotNull(arguments?.getBoolean("scrollToComments"))
        }

    /**
     * Progress follows cover loading only while a share is pending.
     */
    private fun onCoverLoading(loading: Boolean) {
        p("LandscapeOrganizer::LandscapeCardFragment", "onCoverLoading: loading=$loading isSharePending=$sharePending")
        if (!sharePending) {
            sharePending = false
        } else {
            ViewUtils.setVisibleOrGone(progressView, loading)
        }
    }

    private fun showLoading() {
        val initialLoadingMessage = ResourceStrings.get("Please wait...")
        progressView.setText(initialLoadingMessage)
        progressView.setCancelable(false)
        ViewUtils.setVisibleOrGone(progressView, true)
    }

    /**
     * Loaded with a manifest starts the share; loaded without one requests the manifest and
     * returns early, keeping the flag; a failed load shows the error toast. In every other path
     * the flag ends cleared.
     */
    private fun onCoverLoadingFinished(loaded: Boolean) {
        p("LandscapeOrganizer::LandscapeCardFragment", "onCoverLoadingFinished: loaded=$loaded isSharePending=$sharePending")
        val landscapeState = viewModel.coverState().getValue() ?: return
        if (sharePending) {
            if (loaded) {
                val info = landscapeState.info ?: throw IllegalStateException("Required value was null.")
                if (!info.hasManifest) {
                    requestManifest()
                    return
                }
                startShare()
            } else {
                showToast()
            }
        }
        sharePending = false
    }

    /**
     * With no message, the localized "Error" text is shown.
     */
    private fun showToast(message: String? = null) {
        val resolvedMessage = message ?: ResourceStrings.get("Error")
        Toast.makeText(activity, resolvedMessage, Toast.LENGTH_SHORT).show()
    }

    private fun onCoverProgress(coverProgress: Boolean) {
        if (coverProgress) showLoading() else hideProgressView()
    }

    /**
     * A null value throws before the progress view is touched.
     */
    private fun onLoadingChanged(loading: Boolean?) {
        checkNotNull(loading)
        if (loading) showLoading() else hideProgressView()
    }

    private fun onToastMessage(it: ToastData) {
        Toast.makeText(requireActivity(), it.text, ToastUtils.toDuration(it.length)).show()
    }

    /**
     * The uri string is parsed only when present.
     */
    private fun onFinishRequest(data: FinishRequest) {
        val resultCode = data.resultCode
        val bundle = MapUtils.toBundle(data.args.toMap())
        val uri = data.uri
        finishWithCode(resultCode, bundle, if (uri != null) Uri.parse(uri) else null)
    }

    /**
     * Arguments are added first and the request bundle second, so keys in the bundle override
     * same-named argument keys in the returned intent.
     */
    private fun finishWithCode(code: Int, bundle: Bundle, uri: Uri?) {
        p("LandscapeOrganizer::LandscapeCardFragment", "finishWithCode: code=$code")
        val activity = requireActivity()
        val intent = Intent()
        intent.putExtras(requireArguments())
        intent.putExtras(bundle)
        if (uri != null) {
            intent.data = uri
        }
        activity.setResult(code, intent)
        activity.finish()
    }

    /**
     * Returns silently when the request has no args or they give no map.
     */
    private fun openLandscapeLink(link: OpenLinkRequest) {
        val args = link.args ?: return
        val map = args.toMap() ?: return
        val bundle = MapUtils.toBundle(map)
        startActivityForResult(ActivityLauncher.createIntent(requireContext(), Uri.parse(link.url), bundle), link.requestCode)
    }

    /**
     * Throws if the dialog data has no items; the chosen index goes to the view model.
     */
    private fun showChoiceDialog(data: DialogData) {
        val items = checkNotNull(data.items)
        val activity = requireActivity()
        ChoiceDialog.create(activity, items) { this.onSelectedItem(it) }.show()
    }

    private val commentHex: String?
        get() {
            return arguments?.getString("commentHex")
        }

    private fun findCoverView(): View? = headerView?.findViewById(R.id.group_cover)

    /**
     * Each lookup also sets the bold typeface, so every caller gets a bold title.
     */
    private fun findTitleView(): TextView? {
        val view = headerView?.findViewById<TextView>(R.id.title) ?: return null
        view.typeface = Typeface.DEFAULT_BOLD
        return view
    }

}
