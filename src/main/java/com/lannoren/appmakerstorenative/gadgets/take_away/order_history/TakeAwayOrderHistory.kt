/*
 * Shows the user's take-away order history as a list split into week, month and all tabs, with an
 * action-bar spinner that narrows the list to one take-away gadget. Selecting a tab checks
 * mPeriodsCache for that tab position and either starts an OrderHistoryRequest or re-runs
 * applyFilter. applyFilter filters the cached list by gadget and hands it to setData, which sorts
 * it and passes it to OrdersAdapter. The gadget list must be built in onCreate before
 * onActivityCreated sets up the spinner, the adapter and then the tabs. The companion maps order
 * statuses to labels and badge colours and copies a past order into a cart.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.order_history

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.OrdersAdapter
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.request.OrderHistoryRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayReorderRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedTabLayout

import kotlinx.android.synthetic.main.fragment_gadget_take_away_order_history.*

import org.jetbrains.anko.alert

import java.util.Collections

class TakeAwayOrderHistory : TakeAwayBaseFragment(), TabLayout.OnTabSelectedListener {

    /**
     * Zero means no gadget filter; it matches the id of the first spinner item, so "all" is the
     * starting state.
     */
    private var mFilterGadgetId: Long = 0

    private var mAdapter: OrdersAdapter? = null
    /**
     * Used both as an index into mPeriods and as the key into mPeriodsCache; it is saved and
     * restored under ARG_TAB_POSITION.
     */
    private var mCurrentTabPosition: Int = 0

    /**
     * The order must match the tab order in initTabs, so position 0 sends "week", 1 "month" and 2
     * "all" as the request period.
     */
    private val mPeriods = arrayOf("week", "month", "all")

    /**
     * Keyed by tab position; a missing entry is what makes onTabSelected fetch instead of reusing
     * data.
     */
    internal val mPeriodsCache = HashMap<Int, List<TakeAwayOrder>>(3)

    private var mGadgetsList: ArrayList<SpinnerAdapter.SpinnerItem>? = null

    /**
     * Runs a fresh Realm query on every read, so onCreate reads it once into mGadgetsList; with
     * two take-away gadgets the result has three items, "all" first.
     */
    private val gadgetsList: ArrayList<SpinnerAdapter.SpinnerItem>
        get() {
            val result = ArrayList<SpinnerAdapter.SpinnerItem>()
            // first item stands for all gadgets
            val firstItem = SpinnerAdapter.SpinnerItem(0, getString(R.string.item_all))
            result.add(firstItem)
            realm.where(RealmGadget::class.java).equalTo("key", "take_away").findAll()
                .map { result.add(SpinnerAdapter.SpinnerItem(it.id, it.title)) }
            return result
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Must run before onActivityCreated, because the spinner and the adapter both read
        // mGadgetsList.
        mGadgetsList = gadgetsList

        if (savedInstanceState != null) {
            mCurrentTabPosition = savedInstanceState.getInt(ARG_TAB_POSITION)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No view is inflated while popping the back stack, and onActivityCreated checks the same
        // flag so it never touches the missing views.
        return if (isPoppingBackStack) {
            null
        } else {
            inflater.inflate(R.layout.fragment_gadget_take_away_order_history, container, false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isPoppingBackStack) {
            initActionBar()
            initRecyclerView()
            initTabs()
        }
    }

    /**
     * Tabs are added unselected so no callback fires before the listener is attached; the explicit
     * select afterwards triggers onTabSelected for the restored position and loads its data.
     */
    private fun initTabs() {
        tabLayout.addTab(tabLayout.newTab().setText(R.string.item_week), false)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.item_month), false)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.item_all), false)
        tabLayout.addOnTabSelectedListener(this)
        tabLayout.getTabAt(mCurrentTabPosition)?.select()
    }

    private fun initActionBar() {
        ActionBarUtils.setTitle(activity, getString(R.string.order_history_title))
        val actionBar = supportActivity?.supportActionBar
        if (actionBar != null) {
            val spinner = Spinner(activity)
            spinner.gravity = Gravity.RIGHT
            val spinnerAdapter = SpinnerAdapter(activity)
            spinnerAdapter.setData(mGadgetsList)
            spinner.adapter = spinnerAdapter
            actionBar.setCustomView(spinner, ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT))
            actionBar.setDisplayShowCustomEnabled(true)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The spinner reports its first selection when laid out; because "all" has id
                    // 0 and the field starts at 0, that first call does not re-filter.
                    if (id != mFilterGadgetId) {
                        mFilterGadgetId = id
                        applyFilter()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        }
    }

    private fun initRecyclerView() {
        // The adapter is created once and kept across view recreation, while the new RecyclerView
        // gets the layout manager and divider each time.
        if (mAdapter == null) {
            mAdapter = OrdersAdapter(activity, mGadgetsList, currency)
            mAdapter?.applyFFG = applyFFG
            mAdapter?.setOnItemClickListener(mOnItemClickListener)
        }
        rvOrders.adapter = mAdapter
        rvOrders.layoutManager = LinearLayoutManager(activity)
        rvOrders.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
    }

    private val mOnItemClickListener = object : OrdersAdapter.OnItemClickListener {
        override fun onClick(item: TakeAwayOrder) {
            openOrderDetails(item)
        }

        override fun onCartClick(item: TakeAwayOrder) {
            reorderRequest(item)
        }
    }

    private fun openOrderDetails(item: TakeAwayOrder) {
        val fragment = TakeAwayOrderDetails.newInstance(gadgetId, item, currency, mFilterGadgetId, mGadgetsList)
        openChildFragment(fragment, true)
    }

    private fun reorderRequest(item: TakeAwayOrder) {
        // Counted before the request so the listener can warn that some products are no longer
        // available.
        val deletedProductsCount = getDeletedProductsCount(item)
        startProgress()
        singleThreadSpiceManager.execute(TakeAwayReorderRequest(gadgetId, item.id),
            ReorderRequestListener(this, deletedProductsCount, activity))
    }

    private fun fetchOrders() {
        startProgress()
        // The position is captured now and passed to the listener along with the period it maps
        // to, so a later tab switch does not change which tab the request belongs to.
        val position = mCurrentTabPosition
        val period = mPeriods[position]
        spiceManager.execute(OrderHistoryRequest(period), FetchOrdersListener(this, position, activity))
    }

    /**
     * A null or empty list clears the adapter; otherwise the list is sorted by TakeAwayOrder's
     * natural order. With no filter this is the cached list itself, so the cache entry ends up
     * sorted. stopProgress receives the empty flag.
     */
    private fun setData(orders: List<TakeAwayOrder>?) {
        if (mAdapter != null) {
            val isEmpty = ListUtils.isEmpty(orders)
            stopProgress(isEmpty)
            if (isEmpty) {
                mAdapter?.setData(null, mFilterGadgetId)
            } else {
                Collections.sort(orders!!)
                mAdapter?.setData(orders, mFilterGadgetId)
            }
        }
    }

    /**
     * Example: if the cache for the current tab holds orders with widgets [5] and [5, 7] and the
     * filter is 7, only the second order is shown. With no cache entry, orders is null and the
     * list is cleared.
     */
    internal fun applyFilter() {
        val orders = mPeriodsCache[mCurrentTabPosition]
        if (mFilterGadgetId == 0L) {
            setData(orders)
        } else {
            setData(orders?.filter { it.widgets.contains(mFilterGadgetId) })
        }
    }

    /**
     * Only the tab position is saved; cached orders and the spinner filter start over after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_TAB_POSITION, mCurrentTabPosition)
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        mCurrentTabPosition = tab.position
        val data = mPeriodsCache[mCurrentTabPosition]
        // Reaching the server happens only the first time a tab is shown; later selections reuse
        // the cache.
        if (data == null) {
            fetchOrders()
        } else {
            applyFilter()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onDestroy() {
        // The safe call allows for the view already being gone when the fragment is destroyed.
        tabLayout?.removeOnTabSelectedListener(this)
        super.onDestroy()
    }

    companion object {

        fun newInstance(): TakeAwayOrderHistory {
            return TakeAwayOrderHistory()
        }

        val FILTER_ACTION = "filter_action"

        val FILTER_GADGET_ARG = "filter_gadget_arg"
        val GADGETS_LIST_ARG = "gadgets_list_arg"

        /**
         * Compared against the raw status string of an order in getBackgroundForStatus and
         * getStatus.
         */
        val STATUS_NEW = "new"
        val STATUS_APPROVED = "approved"
        val STATUS_DENIED = "denied"
        val STATUS_DELIVERED = "delivered"

        val ARG_TAB_POSITION = "arg_tab_position"

        /**
         * Copies an order into a cart through CartController, then offers to open that cart. An
         * order with no items only shows an error.
         */
        fun openCart(holder: TakeAwayBaseFragment, takeAwayOrder: TakeAwayOrder?, deletedItemsCount: Int) {
            if (ListUtils.isEmpty(takeAwayOrder?.items)) {
                holder.showError(if (holder.applyFFG) R.string.error_unable_add_products_to_cart_ffg else R.string.error_unable_add_products_to_cart)
                return
            }
            // prefer the current gadget, otherwise the first gadget the order belongs to
            val tiedGadgetId: Long = takeAwayOrder?.widgets?.firstOrNull { it == holder.gadgetId } ?: takeAwayOrder?.widgets?.firstOrNull() ?: return
            val isTiedToCurrentCart = tiedGadgetId == holder.gadgetId

            CartController.getInstance().updateCart(takeAwayOrder, holder.realm, tiedGadgetId)
            var message = holder.getString(if (holder.applyFFG) R.string.take_away_add_to_cart_success_ffg else R.string.take_away_add_to_cart_success)
            // The warning is added only when the caller counted deleted products, such as the
            // value from getDeletedProductsCount.
            if (deletedItemsCount > 0) {
                message += ".\n"
                message += holder.getString(R.string.some_products_are_not_available_anymore)
            }
            val okResId = if (holder.applyFFG) R.string.take_away_view_cart_ffg else R.string.take_away_view_cart
            holder.activity.alert(message) {
                positiveButton(okResId) {
                    val activity = holder.activity
                    // The current gadget's cart opens inside this activity when it implements
                    // BottomBarInteractionListener; another gadget's cart starts TakeAwayActivity
                    // for that gadget.
                    if (isTiedToCurrentCart) {
                        if (activity is BottomBarInteractionListener) {
                            activity.openFragmentById(R.id.btnCart)
                        }
                    } else {
                        TakeAwayActivity.startFromCart(activity!!, tiedGadgetId, true)
                    }
                }
                // Just closes the dialog.
                neutralPressed(android.R.string.ok) {}
            }.show()
        }

        fun getBackgroundForStatus(context: Context, status: String): Drawable {
            // Any status not matched below, "new" included, keeps the new-status colour.
            var bgResId = R.color.status_new
            when (status) {
                STATUS_APPROVED -> bgResId = R.color.status_approved
                STATUS_DELIVERED -> bgResId = R.color.status_delivered
                STATUS_DENIED -> bgResId = R.color.status_denied
            }
            return AppThemeUtils.getColoredBadge(context, ContextCompat.getColor(context, bgResId))
        }

        fun getStatus(context: Context, orderStatus: String): String {
            when (orderStatus) {
                STATUS_NEW -> return context.getString(R.string.order_status_new)
                STATUS_APPROVED -> return context.getString(R.string.order_status_approved)
                STATUS_DELIVERED -> return context.getString(R.string.order_status_delivered)
                STATUS_DENIED -> return context.getString(R.string.order_status_denied)
                else -> return orderStatus
            }
        }

        fun getDeletedProductsCount(order: TakeAwayOrder?): Int {
            // Counts items whose product has a deletion time; items without a product are not
            // counted, and a null order or item list gives 0.
            return order?.items?.count { it.product?.deletedAt != null } ?: 0
        }
    }
}
