/*
 * Per-gadget settings stored in Realm: currency, display and cart flags, privacy text, mandatory
 * order fields, drop-downs with priced options, custom order fields, payment aliases and delivery
 * price. Nested Realm classes hold the lists, and strings sit in RealmString rows.
 */
package com.lannoren.appmakerstorenative.data.realm

import com.lannoren.appmakerstorenative.data.GsonParcelable
import com.lannoren.appmakerstorenative.data.gsonCreator
import io.realm.RealmList
import io.realm.RealmObject

/** paymentSolutions: payment aliases (e.g. cash, invoice, points); deliveryPrice: price of delivery (pick-up is free). */
class GadgetSettings(
    var currency: Currency = Currency(),
    var isShowSubproducts: Boolean = false,
    var isShowPhotoOnCategoryDetailsPage: Boolean = false,
    var isApplyFFG: Boolean = false,
    var isAllowPurchaseWithZeroPrice: Boolean = false,
    var isAllowUnavailable: Boolean = false,
    var isUpdatedCartLogic: Boolean = false,
    var isPrivacyPolicy: Boolean = false,
    var privacyPolicyText: String? = null,
    var settingsObligatoryFields: ObligatoryFields? = null,
    var takeAwayDropDowns: RealmList<TADropDown> = RealmList(),
    var customOrderFields: RealmList<CustomField> = RealmList(),
    var paymentSolutions: RealmList<RealmString> = RealmList(),
    var deliveryPrice: Float = 0f
) : RealmObject()

class Currency(var code: String = "") : RealmObject()

/** order: "delivery_type", "text", "discount". */
class ObligatoryFields(var order: RealmList<RealmString> = RealmList()) : RealmObject()

/** Used for RealmAppStatus.customFields and GadgetSettings.customOrderFields. */
class CustomField(var id: Long = 0, var title: String? = null, var isObligatory: Boolean = false) : RealmObject()

/**
 * A named drop-down whose options each carry a price; isObligatory and isDeliveryRelated are plain
 * flags here.
 */
class TADropDown(
    var id: Long = 0,
    var name: String = "",
    var isDeliveryRelated: Boolean = false,
    var isObligatory: Boolean = false,
    var options: RealmList<TADropDownOption> = RealmList()
) : RealmObject()

class TADropDownOption(var id: Long = 0, var option: String? = null, var price: Float = 0f) : RealmObject()

class Discount(var id: Long = 0, var title: String? = null, var percent: Float = 0f) : RealmObject(), GsonParcelable {
    /**
     * With title "Lunch" and percent 10f, the percent prints as "10.0", removeSuffix drops ".0",
     * and the result is "Lunch (-10%)". A percent of 12.5f keeps "12.5". A null title leaves only
     * " (-10%)".
     */
    override fun toString() = "${title ?: ""} (-${percent.toString().removeSuffix(".0")}%)"

    companion object { @JvmField val CREATOR = gsonCreator<Discount>() }
}
