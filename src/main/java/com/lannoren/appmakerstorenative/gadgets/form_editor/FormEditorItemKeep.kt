/*
 * Stores one form field's value as a Realm row whose primary key joins gadget, token and field.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A kept-after-submit value, one per gadget, token and field. */
class FormEditorItemKeep() : RealmObject() {
    @PrimaryKey
    var key: String = ""
    var gadgetId: Long = 0
    var token: String? = null
    var fieldId: Long = 0
    var elementType: String? = null
    var value: String? = null

    constructor(gadgetId: Long, token: String?, fieldId: Long, elementType: String?, value: String?) : this() {
        // Gadget 5, a null token and field 7 give the key "5/null/7", so every value for the same
        // triple shares one key.
        key = "$gadgetId/$token/$fieldId"
        this.gadgetId = gadgetId
        this.token = token
        this.fieldId = fieldId
        this.elementType = elementType
        this.value = value
    }
}
