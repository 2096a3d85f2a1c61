/*
 * Feeds the take-away catalogue's RecyclerView. Which rows are shown depends on the tab. The All
 * tab reads data, which setAllTabData fills and addAllTabData grows page by page; the New, Hot and
 * Sale tabs read the lists set by setTakeAwayTabsGadgetItems. Every adapter position is shifted by
 * headersCount, which is 1 only on the All tab with a header item set. Product rows read the cart
 * count through the countInCart function passed in and report clicks to the OnItemClickListener.
 * bindPrice, formatPrice and loadPhoto are shared with the product details screen.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.graphics.Paint
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.utils.setTextOrHide
import java.util.Locale

/**
 * The catalogue list: the category header row (tab All only), then category and product rows of the
 * shown tab. Product rows show the price (struck initial price when lower), the count in the cart
 * and add/remove buttons (none for a zero price unless purchases with zero price are allowed).
 */
class TakeAwayFragmentAdapter(fragment: Fragment, private val currency: String, private val countInCart: (Long) -> Int) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var applyFFG = false
    var allowPurchaseWithZeroPrice = false
    var showCategoryPhoto = false
    /**
     * Only VIEW_TYPE_GRID switches products to the grid layout; any other value uses the list row.
     */
    var currentMode = ViewModeController.VIEW_TYPE_LIST
    /**
     * The category whose name, description and photo fill the header row.
     */
    var headerViewItem: RealmTakeAwayItem? = null
    private val inflater = LayoutInflater.from(fragment.context)
    private var listener: OnItemClickListener? = null
    private var data: MutableList<RealmTakeAwayItem>? = null
    private var tabsItems: TakeAwayTabsGadgetItems? = null
    private var tab = TakeAwayActivity.TAB_ALL

    /**
     * The All tab's items, whatever tab is shown.
     */
    val allTabData: List<RealmTakeAwayItem>?
        get() = data

    val headersCount: Int
        get() = if (headerViewItem != null && tab == TakeAwayActivity.TAB_ALL) 1 else 0

    /**
     * Never null: a missing list reads as empty.
     */
    private val shown: List<RealmTakeAwayItem>
        get() = when (tab) {
            TakeAwayActivity.TAB_NEW -> tabsItems?.newestItems
            TakeAwayActivity.TAB_HOT -> tabsItems?.hotItems
            TakeAwayActivity.TAB_SALE -> tabsItems?.discountedItems
            else -> data
        } ?: emptyList()

    fun setOnItemClickListener(l: OnItemClickListener) {
        listener = l
    }

    fun setAllTabData(items: List<RealmTakeAwayItem>?) {
        // Copied into a mutable list so that later pages can be added to it.
        data = items?.toMutableList()
        notifyDataSetChanged()
    }

    // A later page: appended, or put in front in reverse mode.
    fun addAllTabData(items: List<RealmTakeAwayItem>, reverse: Boolean) {
        val list = data ?: ArrayList()
        // For example, with 10 items and a header, appending 10 inserts at index 10, which is
        // adapter positions 11 to 20. In reverse mode the same page inserts at index 0, which is
        // positions 1 to 10.
        val start = if (reverse) 0 else list.size
        list.addAll(start, items)
        data = list
        // Other tabs do not show data, so a range insert would not match their rows; they refresh
        // in full instead.
        if (tab == TakeAwayActivity.TAB_ALL) notifyItemRangeInserted(headersCount + start, items.size) else notifyDataSetChanged()
    }

    fun setTakeAwayTabsGadgetItems(items: TakeAwayTabsGadgetItems?) {
        // Nothing is notified here; the new lists appear once something notifies, such as showTab.
        tabsItems = items
    }

    fun showTab(tab: Int) {
        this.tab = tab
        notifyDataSetChanged()
    }

    override fun getItemCount() = headersCount + shown.size

    /**
     * Rows of type "category" are categories in every mode; every other row is a product.
     */
    override fun getItemViewType(position: Int): Int = when {
        position < headersCount -> VIEW_TYPE_HEADER
        shown[position - headersCount].type == "category" -> VIEW_TYPE_CATEGORY
        currentMode == ViewModeController.VIEW_TYPE_GRID -> VIEW_TYPE_PRODUCT_GRID
        else -> VIEW_TYPE_PRODUCT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (viewType) {
            VIEW_TYPE_HEADER -> R.layout.item_take_away_header
            VIEW_TYPE_CATEGORY -> R.layout.item_take_away_category
            VIEW_TYPE_PRODUCT_GRID -> R.layout.item_take_away_product_grid
            else -> R.layout.item_take_away_product
        }
        // A bare holder: binding looks the views up on itemView every time.
        return object : RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val v = holder.itemView
        if (position < headersCount) {
            // Non-null here, because headersCount is 1 only when headerViewItem is set.
            val header = headerViewItem!!
            v.findViewById<TextView>(R.id.tvName).text = header.name
            v.findViewById<TextView>(R.id.tvDescription).setTextOrHide(header.description)
            val ivPhoto = v.findViewById<ImageView>(R.id.ivPhoto)
            // The photo shows only when it is enabled and present; otherwise no load is started.
            ivPhoto.visibility = if (showCategoryPhoto && !header.photo.isNullOrEmpty()) View.VISIBLE else View.GONE
            if (ivPhoto.visibility == View.VISIBLE) loadPhoto(ivPhoto, header.photo)
            return
        }
        val item = shown[position - headersCount]
        // Set for categories too, so tapping a category also goes through the listener.
        v.setOnClickListener { listener?.onItemClicked(item) }
        v.findViewById<TextView>(R.id.tvName).text = item.name
        // Category rows carry only the name.
        if (item.type == "category") return
        loadPhoto(v.findViewById(R.id.ivPhoto), item.photo)
        bindPrice(v, item, currency)
        val count = countInCart(item.id)
        // The same rule as the details screen: a zero price hides both buttons unless such
        // purchases are allowed.
        val canBuy = item.price > 0f || allowPurchaseWithZeroPrice
        val tvCount = v.findViewById<TextView>(R.id.tvProductCount)
        tvCount.text = count.toString()
        tvCount.visibility = if (count > 0) View.VISIBLE else View.GONE
        val btnRemove = v.findViewById<TextView>(R.id.btnRemove)
        // Remove needs something in the cart and a product that can be bought.
        btnRemove.visibility = if (count > 0 && canBuy) View.VISIBLE else View.GONE
        btnRemove.setOnClickListener { listener?.onAddRemoveItemClicked(item, false) }
        val btnAdd = v.findViewById<TextView>(R.id.btnAdd)
        btnAdd.visibility = if (canBuy) View.VISIBLE else View.GONE
        // Once the product is in the cart, the add button shrinks to "+".
        btnAdd.text = if (count > 0) "+" else v.context.getString(if (applyFFG) R.string.take_away_add_to_cart_ffg else R.string.take_away_add_to_cart)
        btnAdd.setOnClickListener { listener?.onAddRemoveItemClicked(item, true) }
    }

    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_CATEGORY = 1
        const val VIEW_TYPE_PRODUCT = 2
        const val VIEW_TYPE_PRODUCT_GRID = 3

        /**
         * Always two decimals with a dot (Locale.US), followed by the currency, so 3.5 with "EUR"
         * gives "3.50 EUR".
         */
        fun formatPrice(price: Float, currency: String) = String.format(Locale.US, "%.2f %s", price, currency)

        // tvPrice ("Free" at zero) and tvInitialPrice (struck, shown when above the price) of a product view.
        fun bindPrice(v: View, item: RealmTakeAwayItem, currency: String) {
            v.findViewById<TextView>(R.id.tvPrice).text =
                    if (item.price == 0f) v.context.getString(R.string.take_away_free) else formatPrice(item.price, currency)
            val tvInitialPrice = v.findViewById<TextView>(R.id.tvInitialPrice)
            // For example, price 8 with initialPrice 10 shows a struck 10.00; an initial price
            // that is equal or lower is hidden.
            tvInitialPrice.visibility = if (item.initialPrice > item.price) View.VISIBLE else View.GONE
            tvInitialPrice.text = formatPrice(item.initialPrice, currency)
            // The strike-through flag is added to the flags already set, so binding again keeps
            // it.
            tvInitialPrice.paintFlags = tvInitialPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        fun loadPhoto(iv: ImageView, url: String?) {
            // With no URL the placeholder is set directly, replacing the image a recycled view
            // held. With a URL, Glide loads it and shows the same placeholder meanwhile.
            if (url.isNullOrEmpty()) iv.setImageResource(android.R.drawable.ic_menu_gallery)
            else Glide.with(iv.context).load(url).placeholder(android.R.drawable.ic_menu_gallery).into(iv)
        }
    }
}
