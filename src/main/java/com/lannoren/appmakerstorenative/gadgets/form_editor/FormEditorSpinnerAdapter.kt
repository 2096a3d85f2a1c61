/*
 * Adapts a list of FormEditorSelectOption objects for a spinner. Each row shows the option's
 * title, and the item id reported for a row is the option's own id rather than its position.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption

class FormEditorSpinnerAdapter(context: Context,
                               objects: List<FormEditorSelectOption>):
        ArrayAdapter<FormEditorSelectOption>(context, android.R.layout.simple_dropdown_item_1line, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Android may pass back a row it built earlier. In that case the ViewHolder stored in the
        // row's tag supplies the TextView, so findViewById runs only when a row is first inflated.
        var rowView = convertView
        var viewHolder: ViewHolder?

        if (rowView == null) {
            rowView = LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder.textView = rowView!!.findViewById(android.R.id.text1)
            rowView.tag = viewHolder
        } else {
            viewHolder = rowView.tag as ViewHolder
        }

        viewHolder.textView!!.text = getItem(position)!!.title

        return rowView
    }

    /**
     * Every position is assumed to hold a non-null option, and that option's id becomes the id
     * reported for the row.
     */
    override fun getItemId(position: Int): Long = getItem(position)!!.id

    private inner class ViewHolder {
        internal var textView: TextView? = null
    }

}
