/*
 * Holds the gadget choices for the orders filter and shows each title in a platform drop-down row.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.io.Serializable

/** Gadget filter rows; a row's id is its gadget id (0 = all gadgets). */
class SpinnerAdapter(context: Context?) : BaseAdapter() {

    /**
     * Serializable, so a list of these can go into a Bundle.
     */
    data class SpinnerItem(val id: Long, val title: String?) : Serializable

    private val inflater = LayoutInflater.from(context)
    private var items: List<SpinnerItem> = emptyList()

    fun setData(items: ArrayList<SpinnerItem>?) {
        // A null list gives no rows; the list passed in is kept, not copied.
        this.items = items ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * The gadget id serves as the item id, so a selection maps straight back to its gadget.
     */
    override fun getItemId(position: Int) = items[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
        (view as TextView).text = items[position].title
        return view
    }
}
