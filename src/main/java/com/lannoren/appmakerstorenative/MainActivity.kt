/*
 * Startup screen. It starts three API loads (app content, app status and countries) and writes
 * each result into Realm in its own transaction. It shows the gadget list once the last load has
 * ended. pending counts the loads in flight: each load adds one before it executes and removes one
 * in onRequestFinished, so the list appears even when some loads fail. On recreation nothing is
 * loaded again.
 */
package com.lannoren.appmakerstorenative

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.ApiCallRequest
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment
import io.realm.Realm

/** Launcher: loads the app content, status and countries into Realm, then lists the gadgets. */
class MainActivity : AppCompatActivity() {
    private val spiceManager = AppSpiceManager(false)
    private val realm: Realm by lazy { Realm.getDefaultInstance() }
    private var pending = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gadget)
        spiceManager.start(AMSApplication.get(this).apiComponent.api)
        // A recreated activity keeps its restored fragments and the Realm data already stored, so
        // the loads are skipped.
        if (savedInstanceState != null) return
        findViewById<View>(android.R.id.progress).visibility = View.VISIBLE
        load(ApiCallRequest { it.getAppContent(null, null) }) { content ->
            realm.delete(RealmGadget::class.java)
            realm.delete(RealmFormEditorItem::class.java)
            realm.insertOrUpdate(content.gadgets)
            content.gadgets.forEach { g ->
                g.formEditorItems.forEach { it.gadgetId = g.id }
                realm.insertOrUpdate(g.formEditorItems)
            }
        }
        load(ApiCallRequest { it.getAppStatusRequest() }) { status ->
            realm.delete(RealmAppStatus::class.java)
            realm.insertOrUpdate(status)
        }
        load(ApiCallRequest { it.getCountryItems() }) { list ->
            realm.delete(Country::class.java)
            realm.insertOrUpdate(list.countries)
        }
    }

    // Stores a result in a transaction; the list is shown once all loads have finished, failed or not.
    private fun <T> load(request: ApiCallRequest<T>, store: (T) -> Unit) {
        // The count goes up before execute, so this load is counted before its callback can
        // decrement it.
        pending++
        spiceManager.execute(request, object : BaseErrorRequestListener<T>(this) {
            override fun onRequestSuccess(result: T?) {
                // A null result stores nothing but still counts as finished.
                if (result != null) realm.executeTransaction { store(result) }
            }

            override fun onRequestFinished(success: Boolean) {
                // Example: three loads set pending to 3; the third onRequestFinished brings it to
                // 0 and shows the list. When the activity is finishing, the fragment transaction
                // is skipped.
                if (--pending == 0 && !isFinishing) {
                    findViewById<View>(android.R.id.progress).visibility = View.GONE
                    supportFragmentManager.beginTransaction().replace(R.id.container, GadgetListFragment.newInstance()).commit()
                }
            }
        })
    }

    override fun onDestroy() {
        spiceManager.shouldStop()
        realm.close()
        super.onDestroy()
    }
}
