/*
 * Gives each fragment its own Realm instance and API request manager, and releases both together
 * in onDestroy.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import io.realm.Realm

/** Base of the app's fragments: the app Realm and a multi-thread spice manager, both alive until onDestroy. */
abstract class BaseAppFragment : Fragment() {
    // JvmName frees getRealm() for BaseRealmGadgetFragment, which declares it as a function.
    @get:JvmName("realmProp")
    val realm: Realm = Realm.getDefaultInstance()
    val spiceManager: AppSpiceManager = AppSpiceManager(false)

    /**
     * The request manager can start only here, because it needs the application's API and that
     * needs a context; context!! throws if attach passes null.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        spiceManager.start(AMSApplication.get(context!!).apiComponent.api)
    }

    override fun onDestroy() {
        // Requests are stopped before the Realm is closed, the reverse of the order they were set
        // up in.
        spiceManager.shouldStop()
        realm.close()
        super.onDestroy()
    }
}
