/*
 * Spinner adapter over Realm country results. It shows each country's title in the platform
 * drop-down row, both when the spinner is closed and when it is open.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.realm.Country
import io.realm.RealmResults

/** One row per country, in the results' order (no placeholder row). */
class LoginCountriesSpinnerAdapter(private val context: Context?, private val results: RealmResults<Country>?) : BaseAdapter() {
    fun getData(): List<Country>? = results

    /**
     * Null results give an empty spinner.
     */
    override fun getCount() = results?.size ?: 0

    /**
     * results is non-null whenever this is called, because getCount is 0 when results is null and
     * the spinner asks only for positions below getCount.
     */
    override fun getItem(position: Int): Country = results!![position]

    /**
     * Row ids are the country ids.
     */
    override fun getItemId(position: Int) = getItem(position).id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
        (view as TextView).text = getItem(position).title
        return view
    }
}
