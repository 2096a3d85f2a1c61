/*
 * Gives gadget fragments their gadget, looked up in Realm by the "gadget_id" argument on every
 * access. It also toggles the progress and empty views, navigates through BaseGadgetActivity, and
 * ends RxJava subscriptions together with the fragment. Nothing is cached, so the gadget and its
 * settings always reflect the current Realm contents.
 */
package com.lannoren.appmakerstorenative.gadgets

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.BaseGadgetActivity
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.utils.Toaster
import io.realm.Realm
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** Base of gadget fragments: the gadget of the "gadget_id" argument, progress/empty views, child navigation. */
abstract class BaseRealmGadgetFragment : BaseAppFragment() {
    private val mDisposables = CompositeDisposable()

    /**
     * Yields 0 when the arguments are missing or lack the key, so realmGadget then queries id 0.
     */
    val gadgetId: Long get() = arguments?.getLong("gadget_id") ?: 0L
    val realmGadget: RealmGadget? get() = realm.where(RealmGadget::class.java).equalTo("id", gadgetId).findFirst()
    val gadgetSettings: GadgetSettings? get() = realmGadget?.settings
    val supportActivity: AppCompatActivity? get() = activity as? AppCompatActivity
    val isPoppingBackStack: Boolean get() = (activity as? BaseGadgetActivity)?.isPoppingBackStack ?: false
    // The first screen of the host (nothing on the back stack).
    val isRootLevel: Boolean get() = (activity?.supportFragmentManager?.backStackEntryCount ?: 0) == 0

    fun getRealm(): Realm = realm

    open fun startProgress() = showProgress(true, false)

    open fun stopProgress(isEmptyData: Boolean) = showProgress(false, isEmptyData)

    /**
     * The progress view is searched in the whole activity, the empty view only in this fragment's
     * layout, and either one is skipped when absent. stopProgress(true) hides the progress and
     * shows the empty view.
     */
    private fun showProgress(loading: Boolean, empty: Boolean) {
        activity?.findViewById<View>(android.R.id.progress)?.visibility = if (loading) View.VISIBLE else View.GONE
        view?.findViewById<View>(android.R.id.empty)?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    fun showError(messageRes: Int) = Toaster.showError(activity, messageRes)

    // Replaces the host's R.id.container (through the gadget activity, which may clear its back stack).
    fun openChildFragment(fragment: Fragment, addToBackStack: Boolean) {
        (activity as? BaseGadgetActivity)?.onGadgetChildSelected(fragment, addToBackStack, null)
    }

    // This app has no sub-gadget panel data: nothing to show.
    fun initRootSubgadgets() {}

    /**
     * Accepts the ids but shows nothing, like initRootSubgadgets.
     */
    fun initSubgadgets(subGadgetIds: List<RealmLong>?) {}

    fun addDisposable(d: Disposable) {
        mDisposables.add(d)
    }

    /**
     * clear disposes every added subscription so none reaches a destroyed fragment, and it leaves
     * the container usable.
     */
    override fun onDestroy() {
        mDisposables.clear()
        super.onDestroy()
    }
}
