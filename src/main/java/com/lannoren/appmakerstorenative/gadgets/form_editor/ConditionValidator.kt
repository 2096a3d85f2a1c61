/*
 * Lets ConditionalLogicManager ask a form whether its chosen option satisfies a rule.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

/** A form whose option state rules can test. */
interface ConditionValidator {
    fun meetCondition(fieldId: Long, equalityRule: Boolean): Boolean
}
