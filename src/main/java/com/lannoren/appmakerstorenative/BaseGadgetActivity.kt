/*
 * Base host for gadget screens. It reads the gadget id from the BUNDLE extra and looks the gadget
 * up in Realm, both for the title and for initGadget. It swaps fragments in R.id.container.
 * Subclasses call initToolbar, initBaseUI and loadBundleFragment from onCreate; onPostCreate then
 * hands the stored gadget to initGadget. The Realm and the single-thread request manager are
 * created on first use, and the Realm is closed in onDestroy.
 */
package com.lannoren.appmakerstorenative

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import io.realm.Realm

/** Host of a gadget's fragments in R.id.container; the fragment comes by class name (FRAGMENT_NAME, BUNDLE extras). */
abstract class BaseGadgetActivity : AppCompatActivity() {
    private val mRealm: Realm by lazy { Realm.getDefaultInstance() }
    /**
     * Only setPoppingBackStack changes this flag, so fragments can ask isPoppingBackStack whether
     * a pop is in progress.
     */
    private var mPopping = false
    val isPoppingBackStack: Boolean get() = mPopping

    fun setPoppingBackStack(popping: Boolean) {
        mPopping = popping
    }

    /**
     * Created and started on first access, so a screen that never sends a single-thread request
     * never starts one.
     */
    open val singleThreadSpiceManager: AppSpiceManager by lazy {
        AppSpiceManager(true).also { it.start(AMSApplication.get(this).apiComponent.api) }
    }

    // "gadget_id" of the BUNDLE extra.
    val mGadgetId: Long get() = intent.getBundleExtra(BUNDLE)?.getLong("gadget_id") ?: 0L

    fun applyTheme() {} // the manifest's AppTheme is the only theme

    fun initToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun gadget(): RealmGadget? = mRealm.where(RealmGadget::class.java).equalTo("id", mGadgetId).findFirst()

    fun initBaseUI() {
        // If no gadget with this id is stored, the title the activity already has is kept.
        title = gadget()?.title ?: title
    }

    // Runs after the subclass's onCreate, so its views and controllers exist.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // If no gadget is stored for mGadgetId, initGadget is not called.
        gadget()?.let { initGadget(it) }
    }

    open fun initGadget(gadget: RealmGadget) {}

    fun loadBundleFragment() {
        // Without FRAGMENT_NAME nothing is shown. Fragment.instantiate builds the named class
        // through its no-argument constructor and gives it the BUNDLE extra as its arguments, so
        // gadget_id reaches the fragment too.
        val name = intent.getStringExtra(FRAGMENT_NAME) ?: return
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, Fragment.instantiate(this, name, intent.getBundleExtra(BUNDLE)))
                .commit()
    }

    /**
     * This default ignores subGadgetIds and just replaces the container. With addToBackStack, Back
     * brings the previous fragment back instead of leaving the activity.
     */
    open fun onGadgetChildSelected(fragment: Fragment, addToBackStack: Boolean, subGadgetIds: MutableList<out RealmLong>?) {
        val t = supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
        if (addToBackStack) t.addToBackStack(null)
        t.commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts exactly like Back: it pops a stacked fragment first, and finishes only when none
        // is left.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        mRealm.close()
    }

    companion object {
        const val FRAGMENT_NAME = "fragment_name"
        const val BUNDLE = "bundle"
    }
}
