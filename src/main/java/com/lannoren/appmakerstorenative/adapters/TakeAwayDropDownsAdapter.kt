/*
 * Adapter for one take-away option drop-down. It moves the options down one row to put a "choose"
 * prompt first, and it shows the surcharge next to each priced option.
 */
package com.lannoren.appmakerstorenative.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.TADropDownOption
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter

/** Options of one drop-down; row 0 is "nothing chosen" (getItem gives null), so obligatory drop-downs can be checked. */
class TakeAwayDropDownsAdapter(private val currency: String?) : BaseAdapter() {
    private var options: List<TADropDownOption> = emptyList()

    fun setData(options: List<TADropDownOption>?) {
        this.options = options ?: emptyList()
        notifyDataSetChanged()
    }

    /**
     * One row more than there are options, for the prompt; with no options there is still one row.
     */
    override fun getCount() = options.size + 1

    /**
     * Position 0 gives getOrNull(-1), which is null; position 1 gives the first option.
     */
    override fun getItem(position: Int): TADropDownOption? = options.getOrNull(position - 1)

    /**
     * The prompt row has id 0.
     */
    override fun getItemId(position: Int) = getItem(position)?.id ?: 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as TextView? ?: LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false) as TextView
        val option = getItem(position)
        view.text = when {
            option == null -> parent.context.getString(R.string.cart_choose)
            // Example: an option "Cheese" priced 1.5 shows "Cheese (+" followed by the formatted
            // price and ")". A price of 0 or less shows the name alone, and a null currency
            // formats with an empty code.
            option.price > 0 -> "${option.option} (+${TakeAwayFragmentAdapter.formatPrice(option.price, currency.orEmpty())})"
            else -> option.option
        }
        return view
    }
}
