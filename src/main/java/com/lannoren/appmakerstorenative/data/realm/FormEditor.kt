/*
 * Realm rows for a form editor's location choices and select options; both render as their title.
 */
package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** id -1 = no list id (e.g. the current location). */
class FormEditorLocation(
    var id: Long = -1,
    var title: String = "",
    var address: String? = null,
    var latitude: String = "",
    var longitude: String = ""
) : RealmObject() {
    /**
     * For locations built on the device, so their id is always -1.
     */
    constructor(title: String, address: String?, latitude: String, longitude: String) : this(-1, title, address, latitude, longitude)

    override fun toString() = title
}

class FormEditorSelectOption(var id: Long = 0, var title: String? = null) : RealmObject() {
    /**
     * A null title prints as an empty string.
     */
    override fun toString() = title ?: ""
}
