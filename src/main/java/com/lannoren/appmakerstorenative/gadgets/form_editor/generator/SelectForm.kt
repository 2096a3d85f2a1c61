/*
 * Renders a single-choice select as an AutoCompleteTextView that opens its dropdown on click or
 * focus and filters after one typed character. A clicked row stores its adapter id in
 * selectedItemId and calls checkChanged, and that id is then saved, restored, submitted and
 * compared by meetCondition. Typing text without clicking a row leaves selectedItemId unchanged.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.gadgets.form_editor.ConditionValidator
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorSpinnerAdapter

class SelectForm(item: RealmFormEditorItem, context: Context, private val checkChanged: () -> Unit)
    : BaseForm(item, context), ConditionValidator {
    private var spinner: AutoCompleteTextView? = null
    /**
     * -1 means no choice yet, which value reports as "-1" and fillRequestField leaves out.
     */
    var selectedItemId: Long = -1

    override val layoutResId = R.layout.fragment_gadget_formeditor_select_autocomplete

    override fun init(rootView: View) {
        spinner = rootView.findViewById(R.id.autoCompleteTextView)
        // Gives the view the item's id, truncated to Int.
        spinner?.id = item.id.toInt()

        val arrayAdapter = FormEditorSpinnerAdapter(context = context,
                objects = item.selectOptions)

        spinner?.apply {
            setAdapter(arrayAdapter)
            setOnClickListener {
                if (!isPopupShowing) {
                    showDropDown()
                }
            }
            onFocusChangeListener = View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (hasFocus) {
                    try {
                        // Any exception from opening the dropdown on focus is swallowed, so
                        // focusing never fails.
                        showDropDown()
                    } catch (ignored: Exception) {
                    }
                }
            }
            onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>, _: View, _: Int, id: Long ->
                selectedItemId = id
                checkChanged.invoke()
            }
            threshold = 1
        }
    }

    /**
     * The value must parse as a Long; the id is kept even when no option matches, and in that case
     * the field text is not changed.
     */
    override fun restoreValue(value: String) {
        selectedItemId = value.toLong()
        val title: String? = item.selectOptions.
                firstOrNull { it.id == selectedItemId }?.title
        if (title != null) {
            spinner?.setText(title)
        }
    }

    override val value: String? get() = selectedItemId.toString()

    override fun isValid(): Boolean {
        return true
    }

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        if (selectedItemId != -1L) {
            fields[fieldString] = selectedItemId.toString()
        }
    }

    /**
     * True when "this option is selected" agrees with equalityRule; for example, with
     * selectedItemId 5 and fieldId 5 it returns equalityRule, and with fieldId 6 it returns the
     * opposite.
     */
    override fun meetCondition(fieldId: Long, equalityRule: Boolean): Boolean {
        val currentItemSelected = selectedItemId == fieldId
        return when {
            currentItemSelected && equalityRule -> true
            !currentItemSelected && !equalityRule -> true
            else -> false
        }
    }
}
