/*
 * Renders one checkbox per select option and keeps each option's Long id in the checkbox tag,
 * which is what is saved, restored, submitted and matched by conditions. The value is the checked
 * ids joined with ", ", for example "3, 7", and restoreValue splits on that same separator. Every
 * click calls checkChanged so that the caller can re-evaluate dependent conditions.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.gadgets.form_editor.ConditionValidator

class MultiselectForm(formItem: RealmFormEditorItem, context: Context, private val checkChanged: () -> Unit)
    : BaseForm(formItem, context), ConditionValidator {
    /**
     * Stays null until init runs, and value is null until then too.
     */
    var checkBoxList: MutableList<CheckBox>? = null
    private var llCheckBoxContainer: LinearLayout? = null

    override val layoutResId = R.layout.fragment_gadget_formeditor_multiselect

    override fun init(rootView: View) {
        llCheckBoxContainer = rootView.findViewById(R.id.linear_layout_check_box)
        val selectOptions = item.selectOptions
        checkBoxList = ArrayList()

        for (selectOption in selectOptions) {
            val checkBox = CheckBox(context)
            checkBox.text = selectOption.title
            checkBox.id = selectOption.id.toInt()
            checkBox.tag = selectOption.id

            checkBox.setOnClickListener {
                checkChanged.invoke()
            }

            checkBoxList?.add(checkBox)
            llCheckBoxContainer?.addView(checkBox)
        }
    }

    override fun restoreValue(value: String) {
        val checkedViews: List<Long> = value.split(", ").map { it.toLong() }
        checkBoxList?.forEach {
            it.isChecked = it.idFromTag() in checkedViews
        }
    }

    override val value: String? get() =
            checkBoxList?.filter { it.isChecked }?.map { it.idFromTag() }?.joinToString()

    /**
     * A tag that is not a Long reads as 0.
     */
    private fun View.idFromTag(): Long =
            (this.tag as? Long) ?: 0L

    override fun isValid(): Boolean {
        return true
    }

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        fields[fieldString] = value
    }

    /**
     * True when the option's checked state agrees with equalityRule, for example checked with true
     * or unchecked with false; an id with no checkbox counts as unchecked.
     */
    override fun meetCondition(fieldId: Long, equalityRule: Boolean): Boolean {
        val filteredView = checkBoxList?.firstOrNull { it.idFromTag() == fieldId }

        val currentItemSelected = filteredView?.isChecked == true

        return when {
            currentItemSelected && equalityRule -> true
            !currentItemSelected && !equalityRule -> true
            else -> false
        }
    }
}
