/*
 * App-wide texts and field lists read from the default Realm, plus the country rows.
 */
package com.lannoren.appmakerstorenative.data.realm

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** App-wide settings; stored as one row in the default Realm. */
class RealmAppStatus(
    var privacyPolicyText: String = "",
    var userAgreementText: String = "",
    var customFields: RealmList<CustomField> = RealmList(),
    var endUserFields: RealmList<EndUserField> = RealmList()
) : RealmObject() {
    companion object {
        /** A detached copy of the stored status, or an empty one. */
        @JvmStatic
        fun getInstance(): RealmAppStatus {
            val realm = Realm.getDefaultInstance()
            try {
                // copyFromRealm detaches the row so it stays usable after close. A missing row
                // gives empty texts and empty lists.
                return realm.where(RealmAppStatus::class.java).findFirst()?.let { realm.copyFromRealm(it) } ?: RealmAppStatus()
            } finally {
                // Runs on every path, including when the query throws.
                realm.close()
            }
        }
    }
}

/** key: one of LoginSignUpFragment.REG_FIELD_* ("email", "name", "phone", ...). */
class EndUserField(var key: String? = null, var isObligatory: Boolean = false) : RealmObject()

class Country(
    @field:PrimaryKey var id: Long = 0,
    var title: String? = null,
    var iso2: String? = null,
    var phoneCode: String? = null
) : RealmObject() {
    /**
     * Wrapper that a country list response is read into; it is not a Realm class.
     */
    class CountryList(var countries: List<Country> = ArrayList())
}
