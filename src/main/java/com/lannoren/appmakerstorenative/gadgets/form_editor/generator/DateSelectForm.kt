/*
 * Date field backed by a CustomDatePicker, which stores its value as a "day.month.year" string
 * with a 1-based month. restoreValue parses that string into the picker and value formats it back,
 * so both must keep the same layout. The field is never invalid.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.view.View

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.CustomDatePicker

import java.util.StringTokenizer

class DateSelectForm(item: RealmFormEditorItem, context: Context) : BaseForm(item, context) {
    override val layoutResId = R.layout.fragment_gadget_formeditor_dateselect

    private var datePicker: CustomDatePicker? = null

    override fun init(rootView: View) {
        datePicker = rootView.findViewById(R.id.date_picker)
        datePicker?.id = item.id.toInt()

    }

    override fun restoreValue(value: String) {
        // value has the form "day.month.year"
        val tokens = StringTokenizer(value, ".")
        // If the string has fewer than three tokens or a token that is not a number, parsing
        // throws.
        val day = Integer.parseInt(tokens.nextToken())
        val month = Integer.parseInt(tokens.nextToken())
        val year = Integer.parseInt(tokens.nextToken())

        // The picker counts months from 0, so "5.3.2020" becomes updateDate(2020, 2, 5), and value
        // turns it back into "5.3.2020".
        datePicker?.updateDate(year, month - 1, day)
    }

    override fun isValid(): Boolean = true

    override val value: String?
        get() = datePicker?.let {
            "${it.dayOfMonth}.${it.month + 1}.${it.year}"
        }

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        // value is null only when init found no picker; the key is then stored with a null value.
        fields.put(fieldString, value)
    }
}
