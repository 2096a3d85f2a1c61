package com.lannoren.appmakerstorenative.data.gadget_item

import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** One form element; elementType: input, textarea, select, image, multiselect, dateselect, location. */
class RealmFormEditorItem(
    @field:PrimaryKey var id: Long = 0,
    var gadgetId: Long = 0,
    var elementType: String? = null,
    var title: String? = null,
    var titleHelp: String? = null,
    var isMandatory: Boolean = false,
    var isAddress: Boolean = false,
    var isSenderEmail: Boolean = false,
    var isKeepAfterSubmit: Boolean = false,
    var selectOptions: RealmList<FormEditorSelectOption> = RealmList(),
    var locations: RealmList<FormEditorLocation> = RealmList()
) : RealmObject()
