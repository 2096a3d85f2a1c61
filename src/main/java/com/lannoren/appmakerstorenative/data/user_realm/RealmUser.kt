/*
 * The signed-in user stored in the user Realm, with point balances per gadget. getUser opens and
 * closes that Realm on every call and returns a detached copy. UserToken reads the token through
 * getUser, so every token lookup is a fresh Realm read.
 */
package com.lannoren.appmakerstorenative.data.user_realm

import com.lannoren.appmakerstorenative.managers.RealmUtils
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The signed-in end user (user Realm). token: the api session token; points: balances per gadget. */
class RealmUser(
    @field:PrimaryKey var id: Long = 0,
    var token: String? = null,
    var email: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var login: String? = null,
    var address: String? = null,
    var zip: String? = null,
    var city: String? = null,
    var phone: String? = null,
    var countryName: String? = null,
    var contactEmail: String? = null,
    var birthdateStr: String? = null,
    var isFemale: Boolean? = null,
    var avatar: String? = null,
    var isSmsConfirmation: Boolean = false,
    var points: RealmList<PointDetails> = RealmList()
) : RealmObject() {
    companion object {
        /** A detached copy of the stored user, or null before sign-in. */
        @JvmStatic
        fun getUser(): RealmUser? {
            val realm = RealmUtils.getUserRealm()
            try {
                // copyFromRealm lets the caller read the user after the Realm is closed.
                return realm.where(RealmUser::class.java).findFirst()?.let { realm.copyFromRealm(it) }
            } finally {
                // Runs on every path, including when the query throws.
                realm.close()
            }
        }
    }
}

/** Points balance of one gadget (gadgetId 0 = shared points). */
class PointDetails(@field:PrimaryKey var gadgetId: Long = 0, var available: Int = 0) : RealmObject()

object UserToken {
    @JvmStatic
    fun getStaticToken(): String? = RealmUser.getUser()?.token

    /**
     * False both when no user is stored and when the token is empty.
     */
    @JvmStatic
    fun isAuthorized() = !getStaticToken().isNullOrEmpty()
}
