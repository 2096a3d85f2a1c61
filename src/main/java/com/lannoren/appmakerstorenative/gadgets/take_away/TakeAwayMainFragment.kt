/*
 * Shows one level of a take-away catalogue in a RecyclerView and leaves loading and navigation to
 * a presenter, which calls back through the TakeAwayMainView methods. The call order matters:
 * onCreate hands the current item to the presenter and builds a scroll listener, and
 * onActivityCreated then creates the view-mode controller, subscribes the debounced search stream,
 * attaches the view and reports readiness. Paging runs from the endless scroll listener to
 * presenter.onLoadMore and returns through processGadgetItemsResponse, which either appends to or
 * replaces the adapter data, in forward or in reverse mode. Over-scrolling past a threshold and
 * then releasing asks the presenter for the neighbouring category, tabs filter the adapter, and
 * the menu toggles between grid and list.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.gadgets.promo.PromoTabsAdapter
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.AutoScrollPositionsHolder
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TabsHolder
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.chooser.ChooseCategoryActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.details.TakeAwayItemFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ActionBarController
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.gadgets.take_away.main.OnItemClickListener
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayMainMvpPresenter
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayMainPresenter
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayMainView
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ViewModeController
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.utils.ListUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.fragment_gadget_take_away_main.*

import me.everything.android.ui.overscroll.IOverScrollState
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter

import org.jetbrains.anko.support.v4.alert

import java.util.concurrent.TimeUnit

/**
 * Takes item clicks from the adapter, updates from the host activity, tab clicks and presenter
 * callbacks, and keeps the fragment-side UI state: selected tab, loading flag, swipe flag and
 * search query.
 */
class TakeAwayMainFragment : TakeAwayBaseFragment(),
        OnItemClickListener,
        TakeAwayActivity.TakeAwayUpdatesListener,
        PromoTabsAdapter.OnTabClickListener, TakeAwayMainView {

    companion object {
        const val ARG_CAT_PICKER_RETURN_TO_ROOT = "arg_cat_picker_return_to_root"
        const val ARG_PRODUCT = "arg_product"

        /**
         * Smallest absolute over-scroll offset that arms a swipe, so an offset of -60 arms it and
         * -40 does not.
         */
        const val SWIPE_THRESHOLD = 50

        /**
         * Extension usable from any take-away fragment: type "item" opens a details fragment,
         * "category" opens a new main fragment, and any other type opens nothing. The bundle
         * carries the gadget id, the item under ARG_PRODUCT and the return-to-root flag, which
         * restoreState reads back.
         */
        fun TakeAwayBaseFragment.openChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean) {
            val fragment: TakeAwayBaseFragment? = when (item.type) {
                "item" -> TakeAwayItemFragment.newInstance()
                "category" -> newInstance()
                else -> null
            }
            if (fragment != null) {
                val bundle = Bundle()
                bundle.putLong("gadget_id", gadgetId)
                bundle.putParcelable(ARG_PRODUCT, item)
                bundle.putBoolean(ARG_CAT_PICKER_RETURN_TO_ROOT, returnToRoot)
                fragment.arguments = bundle
                // This two-argument call goes to the base class's openChildFragment(fragment,
                // Boolean), not back into this extension.
                openChildFragment(fragment, addToBackStack)
            }
        }

        fun newInstance(): TakeAwayMainFragment {
            return TakeAwayMainFragment()
        }
    }

    /**
     * Set by initUI; in auto view mode it selects grid when true and list when false.
     */
    private var currentLevelContainsProducts: Boolean = false
    private lateinit var mViewModeController: ViewModeController
    private var mTabsAdapter: PromoTabsAdapter? = null
    private var mAdapter: TakeAwayFragmentAdapter? = null
    /**
     * Tab id passed to adapter.showTab; it is kept in the fragment so onTabItemsUpdated can
     * reapply it to a rebuilt adapter.
     */
    private var mSelectedTab = 0
    private val presenter: TakeAwayMainMvpPresenter = TakeAwayMainPresenter()
    /**
     * Mirrors showBottomProgress; while it is true, an over-scroll does not arm the swipe.
     */
    private var mIsLoading: Boolean = false
    /**
     * Armed by a drag past SWIPE_THRESHOLD and cleared by the next bounce back.
     */
    private var mActivateSwipe: Boolean = false
    /**
     * Replaced by initScrollListener whenever paging restarts (a new item or a new search), so
     * page counters and reverse mode start fresh.
     */
    private lateinit var mScrollListener: EndlessRecyclerViewScrollListener
    /**
     * Raw search text goes in here and is debounced in initSearchDisposable.
     */
    private val searchSubject: PublishSubject<String> = PublishSubject.create()
    /**
     * Last query applied, used to re-expand and refill the search view when the menu is rebuilt.
     */
    private var mSearchQuery: String? = null
    private var actionBarController: ActionBarController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved instance state takes precedence over the arguments for the item, but
        // returnToRoot always comes from the arguments.
        restoreState(savedInstanceState)

        initScrollListener()

        if (isRootLevel) {
            initRootSubgadgets()
        }
    }

    private fun restoreState(
            savedInstanceState: Bundle?) {
        val item: RealmTakeAwayItem? =
                if (savedInstanceState == null)
                    arguments?.getParcelable(ARG_PRODUCT)
                else
                    savedInstanceState.getParcelable(ARG_PRODUCT)
        val returnToRoot = arguments?.getBoolean(ARG_CAT_PICKER_RETURN_TO_ROOT, false) ?: false

        presenter.restoreState(item, returnToRoot)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_take_away_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Created before the presenter is attached, because it is lateinit and both
        // setRecyclerViewLayoutManager and onCreateOptionsMenu read it.
        mViewModeController = ViewModeController(gadgetId, true)

        // When the fragment comes back from the back stack, resubscribing search and reattaching
        // the presenter are skipped.
        if (!isPoppingBackStack) {
            initSearchDisposable()
            presenter.attachView(this)
            presenter.viewIsReady()
        }
    }

    private fun initSearchDisposable() {
        // The 500 ms debounce emits only after typing pauses, and distinctUntilChanged then drops
        // a repeat. For example, if "ab" is emitted and the user deletes and retypes "b", the
        // second "ab" is ignored. Results are observed on the main thread because searchQuery
        // updates the UI.
        addDisposable(searchSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { this@TakeAwayMainFragment.searchQuery(it) })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // restoreState prefers this saved category over the arguments when the fragment is
        // recreated.
        outState.putParcelable(ARG_PRODUCT, presenter.getCurrentCategory())
    }

    /**
     * Clearing tab data makes initUI fetch from scratch, and the fresh listener resets paging.
     * Arriving from the previous neighbour (isNext false) turns reverse mode on, so pages load
     * from the last one back toward the first.
     */
    override fun initCurrentItem(item: RealmTakeAwayItem, isNext: Boolean) {
        mAdapter?.setAllTabData(null)
        initScrollListener()
        with(mScrollListener) {
            totalPagesCount = item.totalPagesCount
            isReverseMode = !isNext
        }
    }

    override fun initUI(item: RealmTakeAwayItem?, currentLevelContainsProducts: Boolean) {
        this.currentLevelContainsProducts = currentLevelContainsProducts

        adjustSubgadgetsPanel(item)

        initRecyclerView()
        setRecyclerViewLayoutManager()

        val tabData = mAdapter?.allTabData

        // Null tab data means nothing is loaded yet. Reverse mode starts at the last page, so with
        // totalPagesCount 4 page 4 is requested first; forward mode starts at STARTING_PAGE_INDEX.
        if (tabData == null) {
            val page =
                    if (mScrollListener.isReverseMode)
                        mScrollListener.totalPagesCount
                    else
                        EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX
            presenter.fetchProducts(page, true)
        }

        // In reverse mode the category header belongs above data that has not arrived yet, so it
        // is shown only once every page is loaded.
        if (mScrollListener.isReverseMode) {
            if (mScrollListener.isAllDataLoaded) {
                setHeader(item)
            } else {
                setHeader(null)
            }
        } else {
            setHeader(item)
        }

        // If data is already present, the list returns to the position remembered for this
        // category.
        if (tabData != null && item != null) {
            autoScrollList(item.id)
        }
    }

    private fun adjustSubgadgetsPanel(item: RealmTakeAwayItem?) {
        item?.let { initSubgadgets(it.subGadgetIds) }
    }

    private fun adjustSwipeRefreshLayout() {
        // Rebuilt each time setRecyclerViewLayoutManager swaps the layout manager.
        val decor = VerticalOverScrollBounceEffectDecorator(
                RecyclerViewOverScrollDecorAdapter(rvProducts))
        // A drag beyond the threshold arms the swipe; releasing it opens the neighbouring category
        decor.setOverScrollUpdateListener({ _, state, offset ->
            if (Math.abs(offset) > SWIPE_THRESHOLD
                    && (state == IOverScrollState.STATE_DRAG_START_SIDE || state == IOverScrollState.STATE_DRAG_END_SIDE)) {
                if (!mIsLoading)
                    mActivateSwipe = true
            } else if (state == IOverScrollState.STATE_BOUNCE_BACK && mActivateSwipe) {
                mActivateSwipe = false
                // A negative offset means the list was pulled at its end side, which leads to the
                // next category.
                val isNext = offset < 0
                val currentReverseMode = mScrollListener.isReverseMode
                val currentIsAllDataLoaded = mScrollListener.isAllDataLoaded

                // The neighbour opens unless pages still remain at the edge being pulled. Forward
                // mode loads toward the end, so pulling at the end needs all data loaded; reverse
                // mode loads toward the start, so pulling at the start does. Example: in forward
                // mode with pages left, a pull at the end does nothing, while a pull at the start
                // opens the previous category.
                if ((!isNext && !currentReverseMode)
                        || (!isNext && currentReverseMode && currentIsAllDataLoaded)
                        || (isNext && currentReverseMode)
                        || (isNext && !currentReverseMode && currentIsAllDataLoaded)) {
                    presenter.openNeighbor(isNext)
                }
            }
        })
    }

    override fun adjustCategoryPicker() {
        val listener = View.OnClickListener { presenter.onCategoryPickerPressed() }
        // The title click is passed to the presenter, which decides whether to show the chooser.
        actionBarController = ActionBarController(supportActivity, realmGadget?.title, listener)
    }

    override fun setActionBarTitle(item: RealmTakeAwayItem?) {
        if (isAdded) {
            // The root item's name is passed only when both the item and its rootItem exist,
            // otherwise null; the item's own name comes second.
            actionBarController?.setActionBarTitle(item?.rootItem?.name.takeIf { item != null && item.rootItem != null },
                    item?.name)
        }
    }

    override fun showCategoryChooser(item: RealmTakeAwayItem?) {
        // Started for a result, which onActivityResult handles.
        ChooseCategoryActivity.start(this, item, gadgetId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the chooser's request code, with data, reaches the presenter;
        // cancels and other request codes are ignored.
        if (requestCode == ChooseCategoryActivity.CATEGORY_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data?.let {
                val item = data.getParcelableExtra<RealmTakeAwayItem>(ChooseCategoryActivity.CATEGORY_ARG)
                presenter.onCategoryChooserPicked(item)
            }
        }
    }

    /**
     * Looks up the item id remembered for this category and finds it in the adapter data, adding
     * the header count to get the adapter position. A match at data index 5 with one header
     * scrolls to position 6; if there is no match, the fallback below applies.
     */
    private fun autoScrollList(itemId: Long) {
        val positionId = AutoScrollPositionsHolder.getIdForCategory(itemId)
        if (positionId != null && mAdapter != null) {
            // initUI calls this only when allTabData is non-null, which makes the assertion hold.
            val tabData = mAdapter?.allTabData!!
            var index = 0
            val tabDataSize = tabData.size
            while (index < tabDataSize) {
                val currentId = tabData[index].id
                if (positionId != null && currentId == positionId) {
                    val currentPosition = index + (mAdapter?.headersCount ?: 0)
                    postListScrolling(currentPosition)
                    return
                }
                index++
            }

            // if tab data applied to reverse mode, scroll list to start.
            // In other ways scroll to end
            if (mScrollListener.isReverseMode) {
                postListScrolling(mAdapter?.headersCount ?: 0)
            } else {
                // Last adapter position, or 0 when there is no adapter.
                postListScrolling(mAdapter?.itemCount?.minus(1) ?: 0)
            }
        }
    }

    private fun initRecyclerView() {
        // The adapter is built once and kept in the fragment, so loaded data outlives a recreated
        // view; only the RecyclerView is rebound.
        if (mAdapter == null) {
            // The lambda lets each row ask the cart how many of that product it holds.
            mAdapter = TakeAwayFragmentAdapter(this, currency, { getCountInCart(it) })
            mAdapter?.applyFFG = applyFFG
            mAdapter?.allowPurchaseWithZeroPrice = allowPurchaseWithZeroPrice
            mAdapter?.showCategoryPhoto = showCategoryPhoto
            mAdapter?.setOnItemClickListener(this)
        }
        rvProducts.adapter = mAdapter
        rvProducts.itemAnimator = DefaultItemAnimator()

        // Reapplies tabs from TabsHolder to the rebound adapter.
        onTabItemsUpdated()
    }

    private fun getCountInCart(id: Long): Int {
        return CartController.getInstance().getTotalProductCount(realm, gadgetId, id)
    }

    private fun setHeader(parentItem: RealmTakeAwayItem?) {
        mAdapter?.headerViewItem = parentItem
        // Keeps the scroll listener's header count in step with the adapter's.
        mScrollListener.headersCount = mAdapter!!.headersCount
    }

    override fun processGadgetItemsResponse(
            headerItem: RealmTakeAwayItem?,
            wrapper: TakeAwayGadgetItemWrapper,
            page: Int,
            replaceResults: Boolean) {
        // In auto view mode the layout manager is chosen only while
        // the adapter has no tab data yet, so that the list
        // doesn't change its layout on scroll.
        val tabData = mAdapter?.allTabData
        if (tabData == null) {
            if (mViewModeController.currentMode == ViewModeController.VIEW_TYPE_AUTO) {
                setRecyclerViewLayoutManager()
            }
        }

        // The total page count is refreshed from every response.
        mScrollListener.totalPagesCount = wrapper.totalPagesCount

        mAdapter?.let {
            // Paging responses are appended, passing the reverse-mode flag; a first load or
            // replaceResults replaces the data outright.
            if (tabData != null && !replaceResults) {
                it.addAllTabData(wrapper.items, mScrollListener.isReverseMode)
            } else {
                it.setAllTabData(wrapper.items)
            }

            if (mScrollListener.isReverseMode) {
                // In reverse mode the starting page arrives last, so that is when the header is
                // set and its row inserted at position 0.
                if (page == EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX) {
                    setHeader(headerItem)
                    it.notifyItemInserted(0)
                }
                // In reverse mode the first response is the last page, so the list jumps to its
                // bottom; with totalPagesCount 3, page 3 scrolls to itemCount - 1.
                if (page == wrapper.totalPagesCount) {
                    postListScrolling(it.itemCount - 1)
                }
            }
        }
    }

    private fun postListScrolling(currentPosition: Int) {
        // Posted so the scroll runs after the pending layout of newly set data.
        rvProducts.post { rvProducts.scrollToPosition(currentPosition) }
    }

    override fun showBottomProgress(show: Boolean) {
        if (isAdded) {
            // The loading flag is updated only while the fragment is attached.
            mIsLoading = show
            rlProgress.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.take_away_menu, menu)

        val searchItem = menu!!.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView

        // Restores an active search when the menu is recreated.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            searchItem.expandActionView()
            searchView.setQuery(mSearchQuery, false)
        }
        searchView.setOnQueryTextListener(mOnQueryTextListener)

        val viewModeMenuItem = menu.findItem(R.id.take_away_view_mode)
        mViewModeController.setActionBarIcon(viewModeMenuItem)
    }

    /**
     * Both handlers return false, so SearchView keeps its default handling; submit adds nothing
     * because changes already stream through searchSubject.
     */
    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(s: String): Boolean {
            return false
        }

        override fun onQueryTextChange(s: String): Boolean {
            searchSubject.onNext(s)
            return false
        }
    }

    private fun searchQuery(s: String) {
        if (isAdded) {
            mSearchQuery = s
            // A new listener resets page state before the presenter runs the query.
            initScrollListener()
            presenter.searchQuery(s)
        }
    }

    private fun initScrollListener() {
        // Only onLoadMore is overridden and it forwards the page; totalPagesCount, isReverseMode
        // and headersCount are set from elsewhere in this fragment.
        mScrollListener = object : EndlessRecyclerViewScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                presenter.onLoadMore(page)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.take_away_view_mode -> switchViewMode(item)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun switchViewMode(item: MenuItem) {
        // The first visible row is captured before switching so it stays in view.
        // GridLayoutManager extends LinearLayoutManager, so this check matches both modes.
        var currentPosition = 0
        val currentLayoutManager = rvProducts.layoutManager
        if (currentLayoutManager is LinearLayoutManager) {
            currentPosition = currentLayoutManager.findFirstVisibleItemPosition()
        }

        mViewModeController.toggle()

        setRecyclerViewLayoutManager()
        mViewModeController.setActionBarIcon(item)
        rvProducts.scrollToPosition(currentPosition)
    }

    private fun setRecyclerViewLayoutManager() {
        if (mAdapter != null) {
            var currentMode = mViewModeController.currentMode
            // Auto mode resolves to grid for levels with products and list otherwise; the adapter
            // receives the resolved mode.
            if (currentMode == ViewModeController.VIEW_TYPE_AUTO) {
                currentMode = if (currentLevelContainsProducts)
                    ViewModeController.VIEW_TYPE_GRID
                else
                    ViewModeController.VIEW_TYPE_LIST

            }
            mAdapter?.currentMode = currentMode
            if (currentMode == ViewModeController.VIEW_TYPE_GRID) {
                // Three columns when R.bool.isLand is true, two otherwise.
                val spanCount = if (this@TakeAwayMainFragment.resources.getBoolean(R.bool.isLand)) 3 else 2
                val gridLayoutManager = GridLayoutManager(activity, spanCount)
                gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        val viewType = mAdapter?.getItemViewType(position)
                        // Header rows span the full width; every other row takes one column.
                        return if (viewType != null && viewType == TakeAwayFragmentAdapter.VIEW_TYPE_HEADER) spanCount else 1
                    }
                })
                rvProducts.layoutManager = gridLayoutManager
            } else {
                rvProducts.layoutManager = LinearLayoutManager(activity)
            }

            val layoutManager = rvProducts.layoutManager
            // The listener is rebound to the new layout manager and reattached, then the
            // over-scroll decorator is rebuilt for it.
            mScrollListener.setLayoutManager(layoutManager)
            rvProducts.setOnScrollListener(mScrollListener)

            adjustSwipeRefreshLayout()
        }
    }

    override fun onTabItemsUpdated() {
        mAdapter?.let {
            // Tab lists for this gadget come from TabsHolder; they may be null.
            val tabsGadgetItems = TabsHolder.tabsMap[gadgetId]
            adjustTabLayout(tabsGadgetItems)
            it.setTakeAwayTabsGadgetItems(tabsGadgetItems)
            it.showTab(mSelectedTab)
        }
    }

    private fun adjustTabLayout(tabsGadgetItems: TakeAwayTabsGadgetItems?) {
        if (tabsGadgetItems != null) {
            rvTabs.isNestedScrollingEnabled = false
            rvTabs.setLayoutManager(LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false))
            val tabItems = ArrayList<Int>()
            // "All" is always present; each other tab is added only when its list has items.
            tabItems.add(TakeAwayActivity.TAB_ALL)
            if (!ListUtils.isEmpty(tabsGadgetItems.newestItems))
                tabItems.add(TakeAwayActivity.TAB_NEW)
            if (!ListUtils.isEmpty(tabsGadgetItems.hotItems))
                tabItems.add(TakeAwayActivity.TAB_HOT)
            if (!ListUtils.isEmpty(tabsGadgetItems.discountedItems))
                tabItems.add(TakeAwayActivity.TAB_SALE)

            mTabsAdapter = PromoTabsAdapter(activity!!, tabItems)
            mTabsAdapter?.let {
                it.currentTab = mSelectedTab
                it.setOnTabClickListener(this)
                rvTabs.adapter = it
            }
        }

        // The tab bar shows only with more than one tab, so a bar with only "All" stays hidden.
        // When no tab data exists, the previous tab adapter's count decides.
        if (mTabsAdapter?.itemCount ?: 0 > 1)
            rvTabs.visibility = View.VISIBLE
        else
            rvTabs.visibility = View.GONE
    }

    override fun onTabClicked(menuId: Int) {
        // Clicking the tab that is already selected does nothing; otherwise the list jumps to the
        // top and the adapter switches tab.
        if (mAdapter != null && mSelectedTab != menuId) {
            mSelectedTab = menuId
            rvProducts.scrollToPosition(0)
            mAdapter?.showTab(menuId)
        }
    }

    override fun onItemClicked(item: RealmTakeAwayItem) {
        presenter.onItemClicked(item)
    }

    override fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean) {
        presenter.onAddRemoveItemClicked(product, isAdded)
    }

    override fun showBaseQtyMinAmountAlert(qty: Int, okUnit: () -> Unit) {
        // okUnit runs only on OK; cancel just closes the dialog.
        alert(context!!.getString(R.string.warning_cart_minimum_amount_of_product, qty)) {
            positiveButton(android.R.string.ok) {
                okUnit.invoke()
            }
            negativeButton(android.R.string.cancel) {}
        }.show()
    }

    override fun onDestroyView() {
        // The presenter is detached before super tears the view down.
        presenter.detachView()
        super.onDestroyView()
    }

    override fun loadChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean) {
        // Goes to the companion's extension, which builds the fragment from the item type.
        this.openChildFragment(item, addToBackStack, returnToRoot)
    }

    override fun onCartUpdated() {
        // Full rebind so each row re-reads its cart count.
        mAdapter?.notifyDataSetChanged()
    }

    override fun openRootLevel() {
        // Acts only when the host activity implements BottomBarInteractionListener, selecting the
        // products button.
        activity?.let {
            if (it is BottomBarInteractionListener) {
                it.openFragmentById(R.id.btnProducts)
            }
        }
    }
}
