/*
 * Fetches the signed-in user from the backend and saves it to Realm inside the request itself,
 * before any listener runs. The listener adds no success handling, so callers see the refreshed
 * user and points through Realm rather than through a callback.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.support.v4.app.FragmentActivity
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.managers.RealmUtils

/** Refreshes the stored user and its points from the backend. */
class LoginUpdateUserInfo(private val activity: FragmentActivity?, private val spiceManager: AppSpiceManager) {
    fun updateUserFromServer() {
        spiceManager.execute(ApiCallRequest { api -> api.getLoginUserItem().also { RealmUtils.saveUser(it) } },
                BaseErrorRequestListener<RealmUser>(activity))
    }
}
