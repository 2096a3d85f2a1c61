/*
 * Collects validators for each MaterialEditText in insertion order and runs them together.
 */
package com.lannoren.appmakerstorenative.utils

import android.util.Patterns
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator

/** Validates many fields at once; each field shows the error of its first failing validator. */
class MaterialEditTextMassValidator {
    private val validators = LinkedHashMap<MaterialEditText, MutableList<METValidator>>()

    fun add(editText: MaterialEditText?, validator: METValidator) {
        // A null field is ignored, and adding to the same field twice appends to its list.
        if (editText != null) validators.getOrPut(editText) { ArrayList() }.add(validator)
    }

    /**
     * map runs every field before all combines the results, so each field shows its error; within
     * one field, all stops at the first failure.
     */
    fun validate(): Boolean = validators.map { (editText, list) -> list.all { editText.validateWith(it) } }.all { it }

    class EmptyValidator(errorMessage: String) : METValidator(errorMessage) {
        /**
         * Whitespace-only text counts as empty.
         */
        override fun isValid(text: CharSequence, isEmpty: Boolean) = text.isNotBlank()
    }

    class EmailValidator(errorMessage: String) : METValidator(errorMessage) {
        override fun isValid(text: CharSequence, isEmpty: Boolean) = Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches()
    }

    class LengthValidator(errorMessage: String, private val minLength: Int) : METValidator(errorMessage) {
        /**
         * Length counts untrimmed characters, so spaces count toward minLength.
         */
        override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length >= minLength
    }
}
