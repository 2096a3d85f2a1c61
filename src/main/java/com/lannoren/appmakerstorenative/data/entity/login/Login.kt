/*
 * Request bodies for login and sign-up, plus the social link model. Gson writes fields directly,
 * so LoginUser's private fields are sent even without getters once their setX function has set
 * them. Fields left null are omitted.
 */
package com.lannoren.appmakerstorenative.data.entity.login

import com.lannoren.appmakerstorenative.data.GsonParcelable
import com.lannoren.appmakerstorenative.data.gsonCreator

class AndroidDevice(var registrationId: String? = null, var androidId: String? = null)

class LoginModel(var login: String? = null, var password: String? = null)

/**
 * Pairs the new user with the device it signs up from.
 */
class SignUpModel(var endUser: LoginUser? = null, var androidDevice: AndroidDevice? = null)

/** A linked social account, e.g. provider "facebook". */
class SocialModel(var provider: String? = null) : GsonParcelable {
    companion object { @JvmField val CREATOR = gsonCreator<SocialModel>() }
}

/** The end user sent on sign-up / profile update. Some fields are set only through their setX functions. */
class LoginUser {
    var password: String? = null
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var login: String? = null
    var contactEmail: String? = null
    var zip: String? = null
    var city: String? = null
    var address: String? = null
    var birthdate: String? = null // yyyy-MM-dd
    private var profileImage: String? = null // base64 JPEG
    private var phone: String? = null
    private var countryId: Long? = null
    private var female: Boolean? = null
    /**
     * Keys are Longs; Gson writes each map key as its string form, so 5 becomes "5".
     */
    private var customFields: Map<Long, String>? = null
    /**
     * Non-null with false as its default, so unlike the nullable fields it is always sent.
     */
    private var privacyPolicyAccepted: Boolean = false
    private var socialModelsList: List<SocialModel>? = null

    fun setProfileImage(base64: String) { profileImage = base64 }
    fun setPhone(phone: String) { this.phone = phone }
    fun setCountryId(id: Long) { countryId = id }
    fun setFemale(female: Boolean) { this.female = female }
    fun setCustomFields(fields: Map<Long, String>?) { customFields = fields }
    fun setPrivacyPolicyAccepted(accepted: Boolean) { privacyPolicyAccepted = accepted }
    fun setSocialModelsList(list: List<SocialModel>) { socialModelsList = list }
}
