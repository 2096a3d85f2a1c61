/*
 * Free-text field built on MaterialEditText, with its checks chosen from the item's flags when the
 * view is bound. isValid runs every registered check through the validator, value reads the
 * current text, and only non-empty text is written into the request.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.text.TextUtils
import android.view.View

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator
import com.rengwuxian.materialedittext.MaterialEditText

class InputForm(formItem: RealmFormEditorItem,
                context: Context) : BaseForm(formItem, context) {
    override val layoutResId = R.layout.fragment_gadget_formeditor_input

    private var etInput: MaterialEditText? = null

    private val validator = MaterialEditTextMassValidator()

    override fun init(rootView: View) {
        etInput = rootView.findViewById(R.id.edit_text_input)
        etInput?.id = item.id.toInt()
        // The help text becomes the hint only when it is present; otherwise the layout's own hint
        // stays.
        if (!item.titleHelp.isNullOrEmpty()) {
            etInput?.hint = item.titleHelp
        }

        // Mandatory, address and sender-email fields must not be empty. Address and sender-email
        // fields also get an email check, so they carry both validators.
        if (item.isMandatory || item.isAddress || item.isSenderEmail) {
            validator.add(etInput,
                    MaterialEditTextMassValidator.EmptyValidator(context.getString(R.string.formvalidations_empty)))
        }
        if (item.isAddress || item.isSenderEmail) {
            validator.add(etInput,
                    MaterialEditTextMassValidator.EmailValidator(context.getString(R.string.formvalidations_not_email)))
        }
    }

    override fun restoreValue(value: String) {
        etInput?.setText(value)
    }

    override fun isValid() = validator.validate()

    override val value: String?
        get() = etInput?.text?.toString()

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        value?.let { input ->
            if (!TextUtils.isEmpty(input)) {
                fields.put(fieldString, input)
            }
        }
    }

}
