/*
 * Lists take-away orders in the order history. bind fills each row with the number, the date, the
 * names of the gadgets the order came from, the total and a status badge. A click on a row or on
 * its reorder button reports the order to the listener that the caller set. bind lives in the
 * companion, so the order detail header can use the same layout code.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter
import com.lannoren.appmakerstorenative.gadgets.take_away.order_history.TakeAwayOrderHistory
import java.text.DateFormat
import java.util.Date

/**
 * gadgets supplies the titles for tvGadget, and currency formats every total.
 */
class OrdersAdapter(context: Context?, private val gadgets: ArrayList<SpinnerAdapter.SpinnerItem>?, private val currency: String)
    : RecyclerView.Adapter<OrdersAdapter.Holder>() {

    interface OnItemClickListener {
        fun onClick(item: TakeAwayOrder)
        fun onCartClick(item: TakeAwayOrder)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Picks the total label for every row; set it before the rows are bound.
     */
    var applyFFG = false
    private val inflater = LayoutInflater.from(context)
    private var listener: OnItemClickListener? = null
    private var orders: List<TakeAwayOrder> = emptyList()

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /** The orders come already filtered by [filterGadgetId] and sorted. */
    fun setData(orders: List<TakeAwayOrder>?, filterGadgetId: Long) {
        // A null list gives no rows.
        this.orders = orders ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = orders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(inflater.inflate(R.layout.item_take_away_order, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val order = orders[position]
        bind(holder.itemView, order, currency, gadgets, applyFFG)
        // The listener is read at click time, so a listener set after binding still gets the
        // clicks.
        holder.itemView.setOnClickListener { listener?.onClick(order) }
        holder.itemView.findViewById<View>(R.id.btnReorder).setOnClickListener { listener?.onCartClick(order) }
    }

    companion object {
        /** Fills an item_take_away_order view (also the header of the order details). */
        fun bind(view: View, order: TakeAwayOrder, currency: String, gadgets: List<SpinnerAdapter.SpinnerItem>?, applyFFG: Boolean) {
            val c = view.context
            // Returns the view it fills, so the status line can also set its background.
            fun text(id: Int, text: CharSequence?) = view.findViewById<TextView>(id).apply { this.text = text }
            text(R.id.tvNumber, c.getString(R.string.order_number, order.number))
            // Date takes createdAt as milliseconds since the epoch; it is formatted in the device
            // locale with a medium date and a short time.
            text(R.id.tvDate, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(order.createdAt)))
            // The titles of all gadgets whose id is in order.widgets, joined with ", ". For
            // example, widgets 3 and 5 with titles "Pizza" and "Drinks" give "Pizza, Drinks". With
            // null gadgets the field is blank.
            text(R.id.tvGadget, gadgets?.filter { order.widgets.contains(it.id) }?.joinToString { it.title ?: "" })
            text(R.id.tvTotal, c.getString(if (applyFFG) R.string.take_away_total_ffg else R.string.take_away_total,
                    TakeAwayFragmentAdapter.formatPrice(order.total, currency)))
            // TakeAwayOrderHistory supplies both the status text and its background drawable.
            text(R.id.tvStatus, TakeAwayOrderHistory.getStatus(c, order.status)).background =
                    TakeAwayOrderHistory.getBackgroundForStatus(c, order.status)
        }
    }
}
