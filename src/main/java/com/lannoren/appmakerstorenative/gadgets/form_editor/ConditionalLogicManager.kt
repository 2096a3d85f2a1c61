/*
 * Recomputes every form's isShow from the stored rules in one pass over the list, in list order.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicFormEditor
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.BaseForm

/**
 * A form named by rules (rule.fieldId) is shown only while all its rules hold; a rule holds when
 * its visible select or multiselect form (rule.selectFieldId) meets (rule.optionId, rule.equalityRule).
 */
class ConditionalLogicManager {

    private var rules: Collection<ConditionalLogicFormEditor> = emptyList()

    fun setConditionalLogicMap(rules: Map<Long, ConditionalLogicFormEditor>?) {
        this.rules = rules?.values.orEmpty()
    }

    fun validateFormItems(items: List<BaseForm>) {
        // A form with no rules gets all() over nothing, which is true, so it shows. A missing,
        // hidden or non-validator source hides it. A source later in the list is read with the
        // isShow it had before this pass.
        items.forEach { form ->
            form.isShow = rules.filter { it.fieldId == form.item.id }.all { rule ->
                val source = items.firstOrNull { it.item.id == rule.selectFieldId }
                source is ConditionValidator && source.isShow && source.meetCondition(rule.optionId, rule.equalityRule)
            }
        }
    }
}
