/*
 * Renders each tab value as a padded TextView labelled from NAMES, bolding and selecting the
 * current tab. A tap makes that tab current, redraws every row and then tells the listener. NAMES
 * is indexed by the tab value itself, not by its position in the list.
 */
package com.lannoren.appmakerstorenative.gadgets.promo

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R

// The All/New/Hot/Sale tab strip; tabs are TakeAwayActivity.TAB_* values.
class PromoTabsAdapter(private val context: Context, private val tabs: ArrayList<Int>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface OnTabClickListener {
        fun onTabClicked(menuId: Int)
    }

    /**
     * Starts at 0, the first NAMES entry, so that tab is highlighted before any tap.
     */
    var currentTab = 0
    private var listener: OnTabClickListener? = null

    fun setOnTabClickListener(l: OnTabClickListener) {
        listener = l
    }

    override fun getItemCount() = tabs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // This is 12 dp in pixels, so at density 2.0 the padding is 24 px.
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        return object : RecyclerView.ViewHolder(TextView(context).apply { setPadding(padding, padding, padding, padding) }) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val tab = tabs[position]
        val tv = holder.itemView as TextView
        tv.setText(NAMES[tab])
        tv.isSelected = tab == currentTab
        tv.setTypeface(null, if (tab == currentTab) Typeface.BOLD else Typeface.NORMAL)
        tv.setOnClickListener {
            currentTab = tab
            // Redraws all rows because the previously current tab must lose its bold as well.
            notifyDataSetChanged()
            listener?.onTabClicked(tab)
        }
    }

    companion object {
        private val NAMES = intArrayOf(R.string.take_away_tab_all, R.string.take_away_tab_new, R.string.take_away_tab_hot, R.string.take_away_tab_sale)
    }
}
