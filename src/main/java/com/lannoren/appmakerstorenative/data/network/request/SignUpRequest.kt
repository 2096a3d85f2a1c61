/*
 * Signs up on a worker thread and saves the returned user before AppSpiceManager delivers it, so
 * listeners find it already stored. A failed call throws before anything is saved.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.managers.RealmUtils

// The signed-up user (with its token) and its points replace the stored ones in the user Realm.
class SignUpRequest(private val model: SignUpModel) : AppRequest<RealmUser>() {
    override fun loadDataFromNetwork(api: LannorenApi): RealmUser = api.endUserSignUp(model).also { RealmUtils.saveUser(it) }
}
