/*
 * Sets up the take-away action bar. The constructor hides any custom action bar view and shows the
 * category picker. setActionBarTitle then fills the title, the subtitle and the picker text from
 * the level shown.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.lannoren.appmakerstorenative.R

// The action bar's title (the gadget's, or the root category's with the category as subtitle) and the category picker bar.
class ActionBarController(private val activity: AppCompatActivity?, private val title: String?, onCategoryPickerClick: View.OnClickListener) {
    init {
        activity?.supportActionBar?.setDisplayShowCustomEnabled(false) // the order history's gadget filter
        activity?.findViewById<View>(R.id.llCategoryPicker)?.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener(onCategoryPickerClick)
        }
    }

    fun setActionBarTitle(rootTitle: String?, title: String?) {
        val activity = activity ?: return
        // For example, root "Menu" with title "Drinks" gives title Menu, subtitle Drinks and
        // picker Drinks. Without a root it gives title Drinks and no subtitle. With both null it
        // gives the gadget's title and the all-categories picker text.
        activity.supportActionBar?.title = rootTitle ?: title ?: this.title
        activity.supportActionBar?.subtitle = if (rootTitle != null) title else null
        activity.findViewById<TextView>(R.id.tvCategoryPicker)?.text = title ?: activity.getString(R.string.take_away_all_categories)
    }
}
