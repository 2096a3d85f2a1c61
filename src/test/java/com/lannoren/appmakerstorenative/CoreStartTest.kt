/*
 * A Robolectric test that starts the launcher against the stub backend and checks that the list
 * shows the backend's gadget titles in order. It then taps the take-away and form-editor rows and
 * builds the activities those taps request.
 */
package com.lannoren.appmakerstorenative

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher lists the backend's gadgets; a tap opens the gadget. */
@RunWith(RobolectricTestRunner::class)
class CoreStartTest {
    @Test
    fun listsGadgetsAndOpensTheTappedOne() {
        TestSupport.backend()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The expected gadgets come straight from the app's API, so the test follows whatever the
        // stub backend serves.
        val gadgets = AMSApplication.get(main).apiComponent.api.getAppContent(null, null).gadgets
        var rv: RecyclerView? = null
        // Waits until one row per gadget is attached.
        TestSupport.waitFor { rv = main.findViewById(R.id.rvGadgets); rv?.childCount == gadgets.size }
        val rows = (0 until rv!!.childCount).map { rv!!.getChildAt(it) as TextView }
        assertEquals(gadgets.map { it.title }, rows.map { it.text.toString() })

        // Rows are matched to gadgets by list position.
        val takeAway = gadgets.first { it.key == "take_away" }
        rows[gadgets.indexOf(takeAway)].performClick()
        // Robolectric records a started activity instead of launching it, so the test builds the
        // next activity from that intent itself.
        val taIntent = shadowOf(main).nextStartedActivity
        assertEquals(TakeAwayActivity::class.java.name, taIntent.component.className)
        val shop = Robolectric.buildActivity(TakeAwayActivity::class.java, taIntent).setup().get()
        TestSupport.waitFor { shop.supportFragmentManager.findFragmentById(R.id.container) is TakeAwayMainFragment }
        // The take-away activity received the tapped gadget's id.
        assertEquals(takeAway.id, shop.mGadgetId)

        val form = gadgets.first { it.key == "form_editor" }
        rows[gadgets.indexOf(form)].performClick()
        val formIntent = shadowOf(main).nextStartedActivity
        assertEquals(GadgetActivity::class.java.name, formIntent.component.className)
        val host = Robolectric.buildActivity(GadgetActivity::class.java, formIntent).setup().get()
        TestSupport.waitFor { host.supportFragmentManager.findFragmentById(R.id.container) != null }
        val fragment = host.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(fragment is FormEditorMainFragment)
        // The form fragment received the tapped gadget's id.
        assertEquals(form.id, (fragment as FormEditorMainFragment).gadgetId)
        assertEquals(form.title, host.title)
    }
}
