/*
 * Realm model of the app's gadgets. RealmAppContent lists them, and each has its settings and
 * discounts. A form editor gadget also has its info, photo, items and conditional logic.
 */
package com.lannoren.appmakerstorenative.data.realm

import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A gadget of the app; key e.g. "take_away", "form_editor". formEditorItems: the form's elements. */
class RealmGadget(
    @field:PrimaryKey var id: Long = 0,
    var key: String = "",
    var title: String? = null,
    var settings: GadgetSettings = GadgetSettings(),
    var showBottomBar: Boolean = false,
    var discounts: RealmList<Discount> = RealmList(),
    var formEditorInfo: FormEditorInfo? = null,
    var formEditorPhoto: FormEditorPhoto? = null,
    var conditionalLogicContainer: ConditionalLogicContainer? = null,
    var formEditorItems: RealmList<RealmFormEditorItem> = RealmList()
) : RealmObject()

class RealmAppContent(var gadgets: RealmList<RealmGadget> = RealmList()) : RealmObject()

class FormEditorInfo(var title: String? = null, var description: String? = null) : RealmObject()

class FormEditorPhoto(var original: String? = null) : RealmObject()

/**
 * Holds the show/hide rules of one gadget's form.
 */
class ConditionalLogicContainer(
    var conditionalLogicFormEditorArrayList: RealmList<ConditionalLogicFormEditor> = RealmList()
) : RealmObject()

/** Form item fieldId is shown only while option optionId of select item selectFieldId is selected (equalityRule) or not. */
class ConditionalLogicFormEditor(
    var id: Long = 0,
    var fieldId: Long = 0,
    var selectFieldId: Long = 0,
    var optionId: Long = 0,
    var equalityRule: Boolean = true
) : RealmObject()

/**
 * Wraps one long so it can be an element of a RealmList, which in these models holds only
 * RealmObject types.
 */
class RealmLong(var value: Long = 0) : RealmObject()

/**
 * The same wrapper for strings, such as payment aliases and obligatory field names.
 */
class RealmString(var value: String? = null) : RealmObject()
