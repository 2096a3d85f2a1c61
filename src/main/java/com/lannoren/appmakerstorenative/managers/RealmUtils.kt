/*
 * Opens the separate "user.realm" store and replaces the single saved user kept there.
 */
package com.lannoren.appmakerstorenative.managers

import com.lannoren.appmakerstorenative.data.user_realm.PointDetails
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import io.realm.Realm
import io.realm.RealmConfiguration

object RealmUtils {
    // The signed-in user's store (user, token, points), apart from the app data; callers close it.
    @JvmStatic fun getUserRealm(): Realm = Realm.getInstance(RealmConfiguration.Builder().name("user.realm").build())

    // The user from the backend, with its points, replaces the stored one; a user sent without a token keeps the stored token.
    @JvmStatic fun saveUser(user: RealmUser) {
        val realm = getUserRealm()
        try {
            // Only one user and one set of points survive: every row of both types is deleted
            // before the new ones are inserted. The finally block closes the Realm even if the
            // transaction throws.
            realm.executeTransaction { r ->
                if (user.token == null) user.token = r.where(RealmUser::class.java).findFirst()?.token
                r.delete(RealmUser::class.java)
                r.delete(PointDetails::class.java)
                r.insertOrUpdate(user)
                r.insertOrUpdate(user.points)
            }
        } finally {
            realm.close()
        }
    }
}
