/*
 * Shows the take-away cart for one gadget: it loads the order from the server, turns its items
 * into adapter rows, and lets the user remove items and continue to order processing. The
 * show-cart response is stored in CartController, then processCartResponse builds the rows and
 * keeps the order in mTakeAwayOrder, which every later removal, total and update step reads and
 * changes. Removals go to the server one item at a time. Quantities go to the server in one update
 * request, sent either from onPause or from the Continue button before
 * TakeAwayProcessOrderFragment opens.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.CartAdapter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.OrderItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayRemoveItemFromCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayUpdateCartItemsRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

class TakeAwayCartFragment : TakeAwayBaseFragment(), View.OnClickListener {
    /**
     * Set only once a non-empty order arrives; removeItem, calcAndSetTotal and generateCartEntity
     * all work on this same object.
     */
    private var mTakeAwayOrder: TakeAwayOrder? = null
    private var mAllowUnavailable: Boolean = false
    /**
     * Only chooses the grouped row layout when CustomAppVerifier.isWeGou() also holds; otherwise
     * quantities are trimmed against stock.
     */
    private var mUpdatedCartLogic: Boolean = false
    private var mCartAdapter: CartAdapter? = null

    /**
     * True while the onPause quantity update should still be sent; cleared once the user goes on
     * to process the order, so only one update request goes out.
     */
    private var mAutoUpdateCart: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        initSettings()
    }

    /**
     * Both flags keep their false defaults when the gadget has no settings.
     */
    private fun initSettings() {
        val gadgetSettings = gadgetSettings
        if (gadgetSettings != null) {
            mAllowUnavailable = gadgetSettings.isAllowUnavailable
            mUpdatedCartLogic = gadgetSettings.isUpdatedCartLogic
        }
    }

    /**
     * Returning no view while the back stack is popping also means onViewCreated is not called, so
     * no cart request starts.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (isPoppingBackStack) null else inflater.inflate(R.layout.fragment_gadget_take_away_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view?.let {
            this.view?.findViewById<RecyclerView>(R.id.rvProducts)?.layoutManager = LinearLayoutManager(activity)
            this.view?.findViewById<RecyclerView>(R.id.rvProducts)?.itemAnimator = DefaultItemAnimator()
            this.view?.findViewById<RecyclerView>(R.id.rvProducts)?.isNestedScrollingEnabled = false
            this.view?.findViewById<ThemedButton>(R.id.btnContinue)?.setOnClickListener(this)
            this.view?.findViewById<TextView>(android.R.id.empty)?.setText(if (applyFFG) R.string.take_away_cart_empty_ffg else R.string.take_away_cart_empty)
        }
        // Each new view reloads the cart and turns the onPause update back on, including after
        // returning from order processing.
        mAutoUpdateCart = true
        initAndStartRequest()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isPoppingBackStack) {
            initActionBar()
        }
    }

    private fun initActionBar() {
        val canShowHomeButton = activity is AppCompatActivity
        if (canShowHomeButton) {
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowCustomEnabled(false)
        }
        val titleResId = if (applyFFG) R.string.take_away_cart_ffg else R.string.take_away_cart
        ActionBarUtils.setTitle(activity, getString(titleResId))
    }

    private fun initAndStartRequest() {
        startProgress()
        singleThreadSpiceManager.execute(
            TakeAwayShowCartItemsRequest(gadgetId),
            object : BaseErrorRequestListener<TakeAwayOrder>(activity) {
                // The cart is stored and drawn only while the fragment is still attached; a late
                // response is dropped.
                override fun onRequestSuccess(takeAwayOrder: TakeAwayOrder?) {
                    if (isAdded) {
                        CartController.getInstance().updateCart(takeAwayOrder, realm, gadgetId)
                        processCartResponse(takeAwayOrder)
                    }
                }

                // Without a view there is nowhere to show the message, so progress is also left
                // untouched.
                override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                    if (view != null) {
                        Snackbar.make(view!!, errorResponse.error.message, Snackbar.LENGTH_LONG).show()
                        stopProgress(true)
                    }
                }
            }
        )
    }

    /**
     * Flattens the items whose availability matches the flag into rows: each product becomes a
     * type 1 row, followed right away by type 2 rows for its sub-products. The sub-product rows
     * take the parent's addedWidgetId, itemId and availability, so removing a product can also
     * find its sub-product rows by orderItemId.
     */
    private fun getAvailableOrders(orderItems: List<OrderItem>, available: Boolean): List<CartAdapter.CartItem> =
        orderItems.run {
            val cartItems = ArrayList<CartAdapter.CartItem>()
            filter { it.available == available }.forEach { item ->
                val addedWidgetId = item.product?.addedWidgetId
                cartItems.add(CartAdapter.CartItem(
                    1,
                    item,
                    addedWidgetId,
                    item.itemId,
                    item.available
                ))
                item.subProducts?.forEach { subProduct ->
                    cartItems.add(CartAdapter.CartItem(
                        2,
                        subProduct,
                        addedWidgetId,
                        item.itemId,
                        item.available
                    ))
                }
            }
            return cartItems
        }

    /**
     * Changes the list it is given, which is the order's own item list: unavailable products and
     * those with a max available quantity of 0 are taken out locally and sent to the server for
     * removal. Limited quantities above stock are lowered, e.g. quantity 5 with max 3 becomes 3; a
     * max of Int.MAX_VALUE counts as no limit. Items without a product are kept as they are.
     */
    private fun getAllOrdersWithTrimmedQuantity(orderItems: MutableList<OrderItem>): List<CartAdapter.CartItem> =
        orderItems.run {
            val cartItems = ArrayList<CartAdapter.CartItem>()
            val mutableIterator = mutableIterator()
            while (mutableIterator.hasNext()) {
                val next = mutableIterator.next()
                val product = next.product
                val addedWidgetId = product?.addedWidgetId
                if (product != null) {
                    if (!next.available) {
                        startRemoveRequest(next)
                        mutableIterator.remove() // Drop unavailable products from the cart
                        continue
                    }
                    if (!product.isQuantityNotLimited) {
                        val maxAvailableQuantity = product.maxAvailableQuantity
                        if (maxAvailableQuantity == 0) {
                            startRemoveRequest(next)
                            mutableIterator.remove()
                            continue
                        }
                        if (maxAvailableQuantity < Int.MAX_VALUE && maxAvailableQuantity < next.quantity) {
                            next.quantity = maxAvailableQuantity
                        }
                    }
                }
                cartItems.add(CartAdapter.CartItem(
                    1,
                    next,
                    addedWidgetId,
                    next.itemId,
                    next.available
                ))
                next.subProducts?.forEach { subProduct ->
                    cartItems.add(CartAdapter.CartItem(
                        2,
                        subProduct,
                        addedWidgetId,
                        next.itemId,
                        next.available
                    ))
                }
            }
            return cartItems
        }

    /**
     * A null or empty order shows the empty state and leaves mTakeAwayOrder as it was.
     */
    private fun processCartResponse(takeAwayOrder: TakeAwayOrder?) {
        if (takeAwayOrder == null) {
            stopProgress(true)
            return
        }

        val items = takeAwayOrder.items

        val isEmptyCart = items.isNullOrEmpty()
        if (isEmptyCart) {
            stopProgress(true)
            return
        }

        // Setup data
        mTakeAwayOrder = takeAwayOrder

        // In the grouped layout, unavailable rows come first after a type 4 entry with no order
        // item, and available rows follow after a type 3 entry only if there are any. If nothing
        // is unavailable, the plain available rows are used with no extra entries. The capacity of
        // +2 leaves room for both extra entries.
        val cartItems: List<CartAdapter.CartItem?> =
            if (mUpdatedCartLogic && CustomAppVerifier.isWeGou()) {
                val availableOrders = getAvailableOrders(mTakeAwayOrder!!.items, true)
                val unavailableOrders = getAvailableOrders(mTakeAwayOrder!!.items, false)
                if (unavailableOrders.isEmpty()) {
                    availableOrders
                } else {
                    arrayListOf<CartAdapter.CartItem>().apply {
                        ensureCapacity(availableOrders.size + unavailableOrders.size + 2)
                        add(CartAdapter.CartItem(4, null, null, 0L, false))
                        this.addAll(unavailableOrders)
                        if (availableOrders.isNotEmpty()) {
                            add(CartAdapter.CartItem(3, null, null, 0L, false))
                            this.addAll(availableOrders)
                        }
                    }
                }
            } else {
                getAllOrdersWithTrimmedQuantity(mTakeAwayOrder!!.items)
            }

        // Init adapter
        mCartAdapter = CartAdapter(activity, realm)

        view?.findViewById<RecyclerView>(R.id.rvProducts)?.adapter = mCartAdapter

        // Setup data
        mCartAdapter?.data = cartItems
        mCartAdapter?.let {
            it.setCartCallback(object : CartAdapter.CartCallback {
                // The adapter row goes first, then the order, stored cart and server; the extra
                // type 3 and 4 entries are dropped once no unavailable product is left in the
                // order.
                override fun onCartItemRemoved(cartItem: CartAdapter.CartItem) {
                    removeCartItemFromAdapter(cartItem)
                    removeItem(cartItem)
                    if (!isUnavailableProductsInCart) {
                        removeHeaders()
                    }
                }

                // Removing a product also removes every row sharing its itemId, which covers its
                // sub-product rows. The loop walks a copy, so each notified position is the
                // original index minus the rows already removed: rows at 2, 3 and 4 are reported
                // as 2, 2, 2.
                private fun removeCartItemFromAdapter(cartItem: CartAdapter.CartItem) {
                    val orderItem = cartItem.orderItem
                    if (cartItem.isProduct()) {
                        var itemsRemovedCount = 0
                        mCartAdapter!!.data.toMutableList().forEachIndexed { index, cartItem ->
                            if (cartItem.orderItemId == orderItem.itemId) {
                                mCartAdapter!!.data.remove(cartItem)
                                mCartAdapter!!.notifyItemRemoved(index - itemsRemovedCount++)
                            }
                        }
                    } else {
                        val itemIndex = mCartAdapter!!.data.indexOf(cartItem)
                        mCartAdapter!!.data.remove(cartItem)
                        mCartAdapter!!.notifyItemRemoved(itemIndex)
                    }
                }

                // Uses one full refresh instead of per-row notifications, because the entries may
                // not be next to each other.
                private fun removeHeaders() {
                    var headersRemoved = false
                    val mutableIterator = mCartAdapter!!.data.iterator()
                    while (mutableIterator.hasNext()) {
                        val next = mutableIterator.next()
                        if (next.getType() == 4
                            || next.getType() == 3
                        ) {
                            mutableIterator.remove()
                            headersRemoved = true
                        }
                    }
                    if (headersRemoved) {
                        mCartAdapter!!.notifyDataSetChanged()
                    }
                }

                override fun recalculate() = calcAndSetTotal()

                override fun onRemoveAllUnavailable() = removeAllUnavailable()
            })
        }

        // Also writes the order, possibly trimmed, back to CartController.
        calcAndSetTotal()

        // The row list can be empty here when every item was trimmed away as unavailable or out of
        // stock.
        stopProgress(cartItems.isEmpty())
    }

    /**
     * Drops every unavailable adapter row. Only rows with an order item go through removeItem, so
     * the type 3 and 4 entries are dropped from the list without a server request.
     */
    private fun removeAllUnavailable() {
        val mutableIterator = mCartAdapter!!.data.iterator()
        while (mutableIterator.hasNext()) {
            val next = mutableIterator.next()
            if (!next.isAvailable) {
                mutableIterator.remove()
                if (next.orderItem != null) {
                    removeItem(next)
                }
            }
        }
        mCartAdapter!!.notifyDataSetChanged()
    }

    /**
     * Products leave both mTakeAwayOrder and the stored cart, and an order with no products left
     * shows the empty state.
     */
    private fun removeItem(cartItem: CartAdapter.CartItem) {
        val orderItem = cartItem.orderItem
        val isProduct = cartItem.isProduct()

        if (isProduct) {
            mTakeAwayOrder!!.items.remove(orderItem)
            CartController.getInstance().removeProduct(realm, gadgetId, orderItem.product)
        }

        // A removal request is sent for both products and sub-products. Only products are taken
        // out of the local order and the stored cart here; CartAdapter has already taken a
        // sub-product out of its parent's list.
        startRemoveRequest(orderItem)

        if (isProduct && mTakeAwayOrder!!.items.isEmpty()) {
            // Cart is empty
            stopProgress(true)
        }
    }

    /**
     * The request is sent without waiting for a result; success does nothing, and failures are
     * left to the base listener.
     */
    private fun startRemoveRequest(orderItem: OrderItem) {
        singleThreadSpiceManager.execute(TakeAwayRemoveItemFromCartRequest(gadgetId, orderItem.itemType, orderItem.itemId),
                object : BaseErrorRequestListener<Void>(activity) {
                    override fun onRequestSuccess(aVoid: Void?) {
                    }
                })
    }

    /**
     * The shown count adds up product quantities only, while the total also includes sub-products:
     * a product with price 5 and quantity 2 plus a sub-product with price 1 and quantity 2 gives
     * count 2 and total 12.
     */
    private fun calcAndSetTotal() {
        if (mTakeAwayOrder != null) {
            val items = mTakeAwayOrder!!.items
            val taxPercent = mTakeAwayOrder!!.taxPercent
            val isShowTax = !mTakeAwayOrder!!.taxIsIncluded

            var total = 0f
            var totalItemsCount = 0
            items.forEach { item ->
                totalItemsCount += item.quantity
                total += item.price * item.quantity
                if (item.subProducts != null) {
                    item.subProducts!!.forEach {
                        total += it.price * it.quantity
                    }
                }
            }

            // The count view is looked up in the activity, not in this fragment's view, and is
            // hidden when the count is 0.
            val tvCount = activity?.findViewById<TextView>(R.id.tvCount)
            if (tvCount != null) {
                if (totalItemsCount > 0) {
                    tvCount.text = totalItemsCount.toString()
                    tvCount.visibility = View.VISIBLE
                } else {
                    tvCount.visibility = View.GONE
                }
            }

            if (taxPercent > 0) {
                view?.findViewById<TextView>(R.id.tvTax)?.visibility = View.VISIBLE
                var taxTitle = mTakeAwayOrder!!.taxTitle
                if (TextUtils.isEmpty(taxTitle)) {
                    taxTitle = getString(R.string.take_away_including_tax_label)
                }
                // When tax is not included, the tax is added on top of the total; when it is
                // included, the tax is taken out of the total, e.g. 110 at 10 percent gives 110 *
                // 10 / 110 = 10.
                val taxAmount: Float = if (isShowTax) {
                    total * (taxPercent / 100)
                } else {
                    (total * taxPercent) / (100 + taxPercent)
                }

                taxTitle = "$taxTitle $taxPercent%: ${String.format(Locale.US, "%.2f %s",
                    taxAmount, currency)}"

                view?.findViewById<TextView>(R.id.tvTax)?.text = taxTitle
            }

            // Only tax that is not included changes the shown total; included tax is already part
            // of it.
            if (isShowTax) {
                total += (taxPercent / 100) * total
            }

            // Locale.US keeps the decimal point a dot whatever the device locale is.
            val priceStr = String.format(Locale.US, "%.2f", total)
            val totalPriceWithText = getString(if (applyFFG) R.string.take_away_total_ffg else R.string.take_away_total,
                    priceStr) + " " + currency
            view?.findViewById<TextView>(R.id.tvTotal)?.text = totalPriceWithText

            CartController.getInstance().updateCart(mTakeAwayOrder, realm, gadgetId)
        }
    }

    /**
     * Sends the current quantities each time the fragment pauses, unless updateOrder(true) has
     * already sent them on the way to order processing.
     */
    override fun onPause() {
        super.onPause()
        if (mAutoUpdateCart) {
            updateOrder(false)
        }
    }

    /**
     * Needs mAllowUnavailable to offer the dialog; otherwise the user only sees an error and must
     * remove the items by hand. Going on without deleting still leaves unavailable items out of
     * the update, because generateCartEntity skips them. The neutral button only closes the
     * dialog.
     */
    private fun showUnavailableProductsRemovalDialog() {
        if (mAllowUnavailable) {
            AlertDialog.Builder(activity!!)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.alert_need_to_delete_unavailable_products)
                    .setPositiveButton(R.string.button_delete_and_continue) { dialog, which ->
                        removeAllUnavailable()
                        // When removal empties the cart, no update is sent and the empty state is
                        // shown.
                        if (mCartAdapter!!.itemCount == 0) {
                            stopProgress(true)
                        } else {
                            updateOrder(true)
                        }
                    }
                    .setNegativeButton(R.string.button_continue_without_deleting) { dialog, which -> updateOrder(true) }
                    .setNeutralButton(R.string.button_delete_manually) { _, _ -> }
                    .show()
        } else {
            Toaster.showError(activity, R.string.alert_need_to_delete_unavailable_products)
        }
    }

    /**
     * Does nothing until an order is loaded. When goToProcessOrder is true, progress is shown and
     * order processing opens only after the update succeeds and the fragment is still attached.
     */
    private fun updateOrder(goToProcessOrder: Boolean) {
        if (mTakeAwayOrder != null) {
            if (goToProcessOrder) {
                // Skip the automatic cart update in onPause
                mAutoUpdateCart = false
                startProgress()
            }

            singleThreadSpiceManager.execute(TakeAwayUpdateCartItemsRequest(gadgetId, generateCartEntity()),
                object : BaseErrorRequestListener<Void>(activity) {
                    override fun onRequestSuccess(aVoid: Void?) {
                        super.onRequestSuccess(aVoid)
                        if (goToProcessOrder && isAdded) {
                            openProcessOrderFragment()
                        }
                    }

                    // A background update from onPause fails without the base listener's failure
                    // handling; only the checkout path passes the failure on to it.
                    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                        if (!goToProcessOrder) {
                            stopProgress(false)
                        } else {
                            super.onRequestFailure(statusCode, errorResponse)
                        }
                    }

                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        // Runs on both success and failure, so progress is always cleared; a cart
                        // emptied meanwhile keeps its empty state.
                        stopProgress(mTakeAwayOrder?.items.isNullOrEmpty())
                    }
                })
        }
    }

    /**
     * True if any item in the loaded order is marked unavailable; false when there is no order.
     */
    private val isUnavailableProductsInCart: Boolean
        get() = mTakeAwayOrder?.items?.let {
            return it.map { orderItem -> !orderItem.available }.contains(true)
        } ?: false

    /**
     * Builds the update body from available items only. An item with a size goes into the sizes
     * map and any other item into the products map, each keyed by the item's itemId as a string,
     * and every sub-product goes into the subProducts map. Maps are only made when first needed,
     * so a kind with no entries stays null. A repeated itemId overwrites the earlier quantity.
     */
    private fun generateCartEntity(): TakeAwayUpdateCartEntity {
        val entity = TakeAwayUpdateCartEntity()
        val cart = entity.cart

        mTakeAwayOrder!!.items.forEach { item ->
            if (item.available) {
                if (item.size != null) {
                    if (cart.quantities.sizes == null) {
                        cart.quantities.sizes = LinkedHashMap(mTakeAwayOrder!!.items.size)
                    }
                    cart.quantities.sizes[item.itemId.toString()] = item.quantity
                } else {
                    if (cart.quantities.products == null) {
                        cart.quantities.products = LinkedHashMap(mTakeAwayOrder!!.items.size)
                    }
                    cart.quantities.products[item.itemId.toString()] = item.quantity
                }
                if (item.subProducts != null) {
                    item.subProducts!!.forEach { subProduct ->
                        if (cart.quantities.subProducts == null) {
                            cart.quantities.subProducts = LinkedHashMap()
                        }
                        cart.quantities.subProducts[subProduct.itemId.toString()] = subProduct.quantity
                    }
                }
            }
        }

        return entity
    }

    /**
     * The bottom bar with the total and Continue button is hidden while a request runs.
     */
    override fun startProgress() {
        super.startProgress()
        view?.findViewById<LinearLayout>(R.id.llBottomContainer)?.visibility = View.GONE
    }

    /**
     * Skipped after detaching, since late request callbacks can still call it. The bottom bar
     * comes back only when there is data.
     */
    override fun stopProgress(isEmptyData: Boolean) {
        if (!isAdded) {
            return
        }
        super.stopProgress(isEmptyData)
        view?.findViewById<LinearLayout>(R.id.llBottomContainer)?.visibility = if (isEmptyData) View.GONE else View.VISIBLE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnContinue -> onContinuePressed()
        }
    }

    /**
     * Unavailable items must be dealt with through the dialog or error before the update and order
     * processing can go ahead.
     */
    private fun onContinuePressed() {
        if (isUnavailableProductsInCart) {
            showUnavailableProductsRemovalDialog()
        } else {
            updateOrder(true)
        }
    }

    /**
     * Passes on this fragment's arguments and the current order. Adding to the back stack lets
     * back navigation return here, which makes a new view and reloads the cart.
     */
    internal fun openProcessOrderFragment() {
        val fragment = TakeAwayProcessOrderFragment.newInstance(arguments!!, mTakeAwayOrder!!)
        activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER)
                .addToBackStack(null).commit()
    }

    /**
     * The home button acts like the system back button; other items go to the base handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) throw NullPointerException()
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {

        /**
         * Makes a fragment with no arguments set.
         */
        fun newInstance(): TakeAwayCartFragment = TakeAwayCartFragment()
    }
}
